// Stand-in for React Native's error on an unknown view (React Native is the host of these modules
// and is not rebuilt).
package com.facebook.react.uimanager;

public class IllegalViewOperationException extends RuntimeException {

    public IllegalViewOperationException(String message) {
        super(message);
    }
}
