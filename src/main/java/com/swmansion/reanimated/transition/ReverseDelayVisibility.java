package com.swmansion.reanimated.transition;

import android.view.ViewGroup;

import f.x.d0;
import f.x.v;
import f.x.x;

/**
 * Fix for {@link v} that reverses delay if it should be used when disappearing.
 */
public class ReverseDelayVisibility extends v
{
	@Override
	public long a(
		ViewGroup sceneRoot,
		x transition,
		d0 startValues,
		d0 endValues)
	{
		long delay = super.a(sceneRoot, transition, startValues, endValues);
		// A nonzero delay is negated when endValues is null or b(startValues) is 0. A zero delay
		// is returned unchanged.
		return delay != 0
		&& (endValues == null || b(startValues) == 0)
			? -delay
			: delay;
	}
}
