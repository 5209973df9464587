// Stand-in for React Native's UI block (React Native is the host of these modules and is not
// rebuilt): work run against the native views.
package com.facebook.react.uimanager;

public interface UIBlock {

    void execute(NativeViewHierarchyManager nativeViewHierarchyManager);
}
