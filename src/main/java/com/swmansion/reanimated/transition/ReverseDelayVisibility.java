package com.swmansion.reanimated.transition;

import android.view.View;
import android.view.ViewGroup;

import androidx.transition.SidePropagation;
import androidx.transition.Transition;
import androidx.transition.TransitionValues;

/**
 * Fix for {@link SidePropagation} that reverses delay if it should be used when disappearing.
 */
public class ReverseDelayVisibility extends SidePropagation
{
	@Override
	public long getStartDelay(
		ViewGroup sceneRoot,
		Transition transition,
		TransitionValues startValues,
		TransitionValues endValues)
	{
		long delay = super.getStartDelay(sceneRoot, transition, startValues, endValues);
		// A nonzero delay is negated when endValues is null or the view starts visible. A zero delay is
		// returned unchanged.
		return delay != 0
		&& (endValues == null || getViewVisibility(startValues) == View.VISIBLE)
			? -delay
			: delay;
	}
}
