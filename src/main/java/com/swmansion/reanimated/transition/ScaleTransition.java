/*
 * Animates views entering and leaving a transition by scaling both axes together. Appearing goes
 * from zero to the view's current scale, and disappearing goes from the current scale to zero. The
 * start pass records each view's scale, and animateScale begins from that recorded scale when it
 * differs from the view's present one.
 */
package com.swmansion.reanimated.transition;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionValues;
import androidx.transition.Visibility;

/**
 * Scale transition that scales view down when disappearing and up when appearing.
 */
public class ScaleTransition extends Visibility
{
	@Override
	public void captureStartValues(TransitionValues transitionValues)
	{
		super.captureStartValues(transitionValues);
		// Stored so that animateScale can start from the scale the view had when the transition
		// was captured.
		transitionValues.values.put("scale:scaleX", transitionValues.view.getScaleX());
		transitionValues.values.put("scale:scaleY", transitionValues.view.getScaleY());
	}

	@Override
	public Animator onAppear(
		ViewGroup sceneRoot,
		View view,
		TransitionValues startValues,
		TransitionValues endValues)
	{
		return animateScale(view, 0, 1, startValues);
	}

	@Override
	public Animator onDisappear(
		ViewGroup sceneRoot,
		View view,
		TransitionValues startValues,
		TransitionValues endValues)
	{
		return animateScale(view, 1, 0, startValues);
	}

	private Animator animateScale(
		final View view,
		float start,
		float end,
		TransitionValues data)
	{
		// start and end are factors of the view's scale when the animator is built: a view at
		// scale 2 that disappears goes from 2 to 0.
		final float originalX = view.getScaleX();
		final float originalY = view.getScaleY();
		float startX = originalX * start;
		float endX = originalX * end;
		float startY = originalY * start;
		float endY = originalY * end;

		if (data != null)
		{
			Float prevX = (Float) data.values.get("scale:scaleX");
			Float prevY = (Float) data.values.get("scale:scaleY");

			// Comparing Float with float unboxes, so the values are compared by number. A view
			// captured at 0.5 that now sits at 1 and is appearing animates from 0.5 to 1 instead
			// of from 0 to 1.
			if (prevX != null && prevX != originalX)
			{
				startX = prevX;
			}
			if (prevY != null && prevY != originalY)
			{
				startY = prevY;
			}
		}

		// The start scale is applied right away, so the view already shows it during any start
		// delay before the animator runs.
		view.setScaleX(startX);
		view.setScaleY(startY);

		final AnimatorSet animator = new AnimatorSet();
		animator.playTogether(
			ObjectAnimator.ofFloat(view, View.SCALE_X, startX, endX),
			ObjectAnimator.ofFloat(view, View.SCALE_Y, startY, endY));

		// When onTransitionEnd runs, the view gets back the scale captured before animating, so it is not left
		// at the end value, such as 0.
		addListener(new TransitionListenerAdapter()
		{
			@Override
			public void onTransitionEnd(Transition transition)
			{
				view.setScaleX(originalX);
				view.setScaleY(originalY);
				// A new listener is added for every animator, so removing it after its first end
				// keeps listeners from piling up on the transition.
				transition.removeListener(this);
			}
		});

		return animator;
	}
}
