// Stand-in for React Native's writable bridge array (React Native is the host of these modules and
// is not rebuilt): only its type is needed here.
package com.facebook.react.bridge;

import java.util.List;

public class WritableArray extends ReadableArray {

    public WritableArray(List<?> values) {
        super(values);
    }
}
