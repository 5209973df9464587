/*
 * Turns one React Native config map into an androidx Transition. inflate switches on the type key,
 * recursing for groups and handing in and out entries to visibility, then applies the optional
 * duration, delay and propagation keys to whatever it built. An unknown type, animation or
 * propagation string throws IllegalArgumentException instead of falling back to a default.
 */
package com.swmansion.reanimated.transition;

import android.view.Gravity;

import androidx.transition.ChangeBounds;
import androidx.transition.ChangeTransform;
import androidx.transition.Fade;
import androidx.transition.Slide;
import androidx.transition.Transition;
import androidx.transition.TransitionSet;
import androidx.transition.Visibility;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

/**
 * Makes the transition that one entry of a transitions config describes.
 */
class TransitionUtils
{
	static Transition inflate(ReadableMap config)
	{
		Transition transition;
		// A null type would make the string switch throw NullPointerException before any case is
		// tried.
		String type = config.getString("type");
		switch (type)
		{
			case "group":
				TransitionSet set = new TransitionSet();
				// The entries of a group run together unless it is a sequence.
				boolean sequence = config.hasKey("sequence") && config.getBoolean("sequence");
				set.setOrdering(sequence ? TransitionSet.ORDERING_SEQUENTIAL : TransitionSet.ORDERING_TOGETHER);
				ReadableArray transitions = config.getArray("transitions");
				// Each child is inflated by this same method, so groups can nest to any depth, and
				// an empty transitions array gives an empty set.
				for (int i = 0, size = transitions.size(); i < size; i++)
				{
					set.addTransition(inflate(transitions.getMap(i)));
				}
				transition = set;
				break;
			case "in":
				transition = visibility(config.getString("animation"), Visibility.MODE_IN);
				break;
			case "out":
				transition = visibility(config.getString("animation"), Visibility.MODE_OUT);
				break;
			case "change":
				// A change entry animates layout bounds and transform properties at once, because
				// a new TransitionSet orders its children together by default.
				transition = new TransitionSet()
					.addTransition(new ChangeBounds())
					.addTransition(new ChangeTransform());
				break;
			default:
				throw new IllegalArgumentException("Unrecognized transition type: " + type);
		}

		// These keys apply to whatever was built; on a group, TransitionSet passes the duration on
		// to every child.
		if (config.hasKey("durationMs"))
		{
			transition.setDuration(config.getInt("durationMs"));
		}
		if (config.hasKey("delayMs"))
		{
			transition.setStartDelay(config.getInt("delayMs"));
		}
		if (config.hasKey("propagation"))
		{
			// The side string is parsed before the propagation is attached, so an unknown value
			// throws and leaves the transition without a propagation.
			ReverseDelayVisibility propagation = new ReverseDelayVisibility();
			propagation.setSide(side(config.getString("propagation")));
			transition.setPropagation(propagation);
		}
		return transition;
	}

	private static Visibility visibility(String animation, int mode)
	{
		Visibility visibility;
		switch (animation)
		{
			case "fade":
				visibility = new Fade();
				break;
			case "scale":
				visibility = new ScaleTransition();
				break;
			case "slide-top":
				visibility = new Slide(Gravity.TOP);
				break;
			case "slide-bottom":
				visibility = new Slide(Gravity.BOTTOM);
				break;
			case "slide-left":
				visibility = new Slide(Gravity.LEFT);
				break;
			case "slide-right":
				visibility = new Slide(Gravity.RIGHT);
				break;
			default:
				throw new IllegalArgumentException("Unrecognized animation: " + animation);
		}
		// The mode limits the Visibility to appearing or disappearing views, so an in entry does
		// nothing for views that go away.
		visibility.setMode(mode);
		return visibility;
	}

	private static int side(String propagation)
	{
		// LEFT and RIGHT are absolute gravities, not start and end, so they do not flip in
		// right-to-left layouts.
		switch (propagation)
		{
			case "top":
				return Gravity.TOP;
			case "bottom":
				return Gravity.BOTTOM;
			case "left":
				return Gravity.LEFT;
			case "right":
				return Gravity.RIGHT;
			default:
				throw new IllegalArgumentException("Unrecognized propagation: " + propagation);
		}
	}
}
