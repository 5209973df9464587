// Stand-in for React Native's bridge map (React Native is the host of these modules and is not
// rebuilt): a read-only view of a Java map, with the getters the modules call.
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public class ReadableMap {

    protected final Map<String, Object> values;

    public ReadableMap(Map<String, Object> values) {
        this.values = values;
    }

    public boolean hasKey(String name) {
        return values.containsKey(name);
    }

    public String getString(String name) {
        return (String) values.get(name);
    }

    /**
     * A missing key throws NullPointerException in this stub, unlike React Native, which throws
     * NoSuchKeyException.
     */
    public int getInt(String name) {
        return ((Number) values.get(name)).intValue();
    }

    public boolean getBoolean(String name) {
        return (Boolean) values.get(name);
    }

    @SuppressWarnings("unchecked")
    public ReadableMap getMap(String name) {
        return new ReadableMap((Map<String, Object>) values.get(name));
    }

    public ReadableArray getArray(String name) {
        return new ReadableArray((List<?>) values.get(name));
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
