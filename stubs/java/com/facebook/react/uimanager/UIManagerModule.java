// Stand-in for React Native's UI manager (React Native is the host of these modules and is not
// rebuilt): it queues UI blocks and runs them, in order, against the views of the root the host
// gives when the host ends a batch.
package com.facebook.react.uimanager;

import android.view.View;

import java.util.ArrayDeque;
import java.util.Deque;

public class UIManagerModule {

    private final NativeViewHierarchyManager viewHierarchyManager;
    private final Deque<UIBlock> blocks = new ArrayDeque<>();

    public UIManagerModule(View root) {
        this.viewHierarchyManager = new NativeViewHierarchyManager(root);
    }

    public void addUIBlock(UIBlock block) {
        blocks.addLast(block);
    }

    /**
     * The block runs before those already queued.
     */
    public void prependUIBlock(UIBlock block) {
        blocks.addFirst(block);
    }

    public void onBatchComplete() {
        UIBlock block;
        while ((block = blocks.pollFirst()) != null) {
            block.execute(viewHierarchyManager);
        }
    }
}
