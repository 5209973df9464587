/*
 * Callbacks that deliver a result array with its width, height and bytes, plus setup and release
 * notices.
 */
package org.reactnative.camera.frame;

import com.facebook.react.bridge.WritableArray;

public interface FrameDataListener {
    void onFrame(WritableArray result, int width, int height, byte[] data);
    void onSetup(o.c.a.b format);
    void onReleased();
}
