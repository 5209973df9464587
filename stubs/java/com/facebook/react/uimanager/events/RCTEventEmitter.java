// Stand-in for React Native's event emitter (React Native is the host of these modules and is not
// rebuilt): receives an event for a view, under its name, with its data.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

public interface RCTEventEmitter {

    void receiveEvent(int targetTag, String eventName, WritableMap event);
}
