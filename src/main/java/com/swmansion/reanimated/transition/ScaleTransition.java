package com.swmansion.reanimated.transition;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import f.x.d0;
import f.x.v0;
import f.x.x;
import f.x.y;

/**
 * Scale transition that scales view down when disappearing and up when appearing.
 */
public class ScaleTransition extends v0
{
	@Override
	public void c(d0 transitionValues)
	{
		super.c(transitionValues);
		// The view's scale is stored under these keys so animateScale can start from it when it
		// differs from the current scale.
		transitionValues.a.put("scale:scaleX", transitionValues.b.getScaleX());
		transitionValues.a.put("scale:scaleY", transitionValues.b.getScaleY());
	}

	@Override
	public Animator a(
		ViewGroup sceneRoot,
		View view,
		d0 startValues,
		d0 endValues)
	{
		return animateScale(view, 0, 1, startValues);
	}

	@Override
	public Animator b(
		ViewGroup sceneRoot,
		View view,
		d0 startValues,
		d0 endValues)
	{
		return animateScale(view, 1, 0, startValues);
	}

	private Animator animateScale(
		final View view,
		float start,
		float end,
		d0 data)
	{
		final float originalX = view.getScaleX();
		final float originalY = view.getScaleY();
		// Targets are relative to the current scale. With scale 2 when appearing, the animation
		// goes from 0 to 2.
		float startX = originalX * start;
		float endX = originalX * end;
		float startY = originalY * start;
		float endY = originalY * end;

		if (data != null)
		{
			Float prevX = (Float) data.a.get("scale:scaleX");
			Float prevY = (Float) data.a.get("scale:scaleY");

			// A recorded scale replaces the computed start only if it differs. For example, a
			// recorded 1.2 with original 2 appearing animates from 1.2 to 2.
			if (prevX != null && prevX != originalX)
			{
				startX = prevX;
			}
			if (prevY != null && prevY != originalY)
			{
				startY = prevY;
			}
		}

		// The start scale is applied now so the view does not show its original scale before the
		// animator's first frame.
		view.setScaleX(startX);
		view.setScaleY(startY);

		final Animator animator = new AnimatorSet();
		((AnimatorSet) animator).playTogether(
			ObjectAnimator.ofFloat(view, View.SCALE_X, startX, endX),
			ObjectAnimator.ofFloat(view, View.SCALE_Y, startY, endY));

		// When c runs, the view gets back the scale captured before animating, so it is not left
		// at the end value, such as 0.
		a(new y()
		{
			@Override
			public void c(x transition)
			{
				view.setScaleX(originalX);
				view.setScaleY(originalY);
				transition.b(this);
			}
		});

		return animator;
	}
}
