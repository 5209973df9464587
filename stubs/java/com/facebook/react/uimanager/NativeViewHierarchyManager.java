// Stand-in for React Native's native view registry (React Native is the host of these modules and
// is not rebuilt): React Native gives each view its tag as its id, so a tag is resolved under the
// root view the host gives.
package com.facebook.react.uimanager;

import android.view.View;

public class NativeViewHierarchyManager {

    private final View root;

    public NativeViewHierarchyManager(View root) {
        this.root = root;
    }

    public View resolveView(int tag) {
        View view = root.findViewById(tag);
        if (view == null) {
            throw new IllegalViewOperationException("Trying to resolve view with tag " + tag + " which doesn't exist");
        }
        return view;
    }
}
