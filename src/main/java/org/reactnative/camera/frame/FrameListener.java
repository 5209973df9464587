/*
 * Callbacks that deliver a frame with its width, height and a byte array, plus a release notice.
 */
package org.reactnative.camera.frame;

import h.f.i.q;

public interface FrameListener {
  void onFrame(q frame, int width, int height, byte[] mirroredData);
  void onReleased();
}
