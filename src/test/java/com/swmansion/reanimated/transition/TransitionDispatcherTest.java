/*
 * Runs TransitionDispatcher against a small view tree, a root holding group (id 11) that later
 * gets child (id 12), through a UIManagerModule built on that root. Tags are view ids, so
 * beginTransitions on tag 11 targets the group. The tests check the order in which transitions and
 * queued UI blocks run, the scale values before and after the animation, how a "top" propagation
 * reverses a side delay, and that a tag with no view, or a view that is not a group, changes
 * nothing while later blocks still run.
 */
package com.swmansion.reanimated.transition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.transition.SidePropagation;
import androidx.transition.Transition;
import androidx.transition.TransitionValues;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.UIManagerModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TransitionDispatcherTest {

    private FrameLayout root;
    private FrameLayout group;
    private View child;
    private UIManagerModule uiManager;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        group = new FrameLayout(activity);
        group.setId(11);
        child = new View(activity);
        child.setId(12);
        root.addView(group, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(root);
        // Lays out the tree first, so the group has its 100 by 100 size before any transition
        // measures it.
        ShadowLooper.idleMainLooper();
        uiManager = new UIManagerModule(root);
    }

    private void begin(int tag, Map<String, Object> entry) {
        // Wraps the single entry in the "transitions" list that beginTransitions reads.
        new TransitionDispatcher(uiManager).beginTransitions(tag, new ReadableMap(Map.of("transitions", List.of(entry))));
    }

    @Test
    public void aScaleInBeginsAtScaleZeroAndEndsAtTheViewsScaleAheadOfQueuedBlocks() {
        List<String> order = new ArrayList<>();
        // Queued before the transition begins; it records the child's scale at the moment it runs.
        uiManager.addUIBlock(manager -> order.add("queued block, scale " + child.getScaleX()));
        begin(11, Map.of("type", "in", "animation", "scale", "durationMs", 100));
        uiManager.addUIBlock(manager -> group.addView(child, new FrameLayout.LayoutParams(10, 10)));

        // Runs the queued blocks, the last of which adds the child to the group.
        uiManager.onBatchComplete();
        root.getViewTreeObserver().dispatchOnPreDraw();
        // Read after the pre-draw pass, which the test expects to leave the child at scale 0.
        float startScale = child.getScaleX();
        // Advances one second, well past the 100 ms duration, so the animation finishes.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        assertEquals(0f, startScale, 0f);
        assertEquals(1f, child.getScaleX(), 0f);
        // The queued block saw scale 1.0, not 0.
        assertEquals(List.of("queued block, scale 1.0"), order);
    }

    @Test
    public void aPropagationReversesTheDelayOfADisappearingView() {
        // Bottom gravity places the child away from the group's top edge, so a top-side
        // propagation gives it a delay that is not zero.
        group.addView(child, new FrameLayout.LayoutParams(10, 10, Gravity.BOTTOM));
        ShadowLooper.idleMainLooper();
        Transition transition = TransitionUtils.inflate(new ReadableMap(Map.of("type", "out", "animation", "fade", "propagation", "top")));
        SidePropagation side = new SidePropagation();
        side.setSide(Gravity.TOP);
        TransitionValues start = new TransitionValues(child);
        // Fills the start values that SidePropagation needs to compute the child's delay.
        side.captureValues(start);

        // The end values are null, as they are for a view that is disappearing.
        long reversed = transition.getPropagation().getStartDelay(group, transition, start, null);

        assertTrue(transition.getPropagation() instanceof ReverseDelayVisibility);
        assertNotEquals(0, reversed);
        // Expected to be exactly the negated plain side delay.
        assertEquals(-side.getStartDelay(group, transition, start, null), reversed);
    }

    @Test
    public void anUnknownTagOrAPlainViewDoesNothing() {
        List<String> ran = new ArrayList<>();
        // Tag 99 matches no view. Tag 12 is the plain child view, which is not yet attached to the
        // tree at this point.
        begin(99, Map.of("type", "in", "animation", "scale"));
        begin(12, Map.of("type", "in", "animation", "scale"));
        uiManager.addUIBlock(manager -> ran.add("next block"));

        uiManager.onBatchComplete();
        group.addView(child, new FrameLayout.LayoutParams(10, 10));
        root.getViewTreeObserver().dispatchOnPreDraw();

        assertEquals(List.of("next block"), ran);
        // The child is added only after the batch, and it keeps its default scale of 1.
        assertEquals(1f, child.getScaleX(), 0f);
    }
}
