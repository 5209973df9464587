// Stand-in for React Native's bridge array (React Native is the host of these modules and is not
// rebuilt): a read-only view of a Java list, with the getters the modules call.
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public class ReadableArray {

    protected final List<?> values;

    public ReadableArray(List<?> values) {
        this.values = values;
    }

    public int size() {
        return values.size();
    }

    @SuppressWarnings("unchecked")
    public ReadableMap getMap(int index) {
        return new ReadableMap((Map<String, Object>) values.get(index));
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
