package com.swmansion.reanimated.transition;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;

import androidx.transition.TransitionManager;

public class TransitionDispatcher
{

	/**
	 * Instance of {@link UIManagerModule}.
	 */
	private final UIManagerModule uiManager;

	public TransitionDispatcher(final UIManagerModule uiManager)
	{
		this.uiManager = uiManager;
	}

	/**
	 * Begins a transition based on the given config.
	 * @param viewTag The tag of view on which the transition will occur.
	 * @param transitionsConfig The config of transitions.
	 */
	public void beginTransitions(
		final int viewTag,
		final ReadableMap transitionsConfig)
	{
		// The block is prepended, not appended, so it runs ahead of view updates already queued in
		// the same UI batch.
		uiManager.prependUIBlock(new UIBlock()
		{
			@Override
			public void execute(NativeViewHierarchyManager nativeViewHierarchyManager)
			{
				try
				{
					View view = nativeViewHierarchyManager.resolveView(viewTag);
					// Views that are not ViewGroups get no transition.
					if (view instanceof ViewGroup)
					{
						ReadableArray transitions = transitionsConfig.getArray("transitions");
						// There is one beginDelayedTransition call per config entry, in array order. An empty array
						// does nothing.
						for (int i = 0, size = transitions.size(); i < size; i++)
						{
							TransitionManager.beginDelayedTransition(
								(ViewGroup) view,
								TransitionUtils.inflate(transitions.getMap(i)));
						}
					}
				}
				catch (IllegalViewOperationException ignored) { }
			}
		});
	}
}
