// Stand-in for React Native's writable bridge map (React Native is the host of these modules and is
// not rebuilt): the data an event carries to the JavaScript side.
package com.facebook.react.bridge;

import java.util.Map;

public class WritableMap extends ReadableMap {

    public WritableMap(Map<String, Object> values) {
        super(values);
    }
}
