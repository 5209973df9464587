package com.melvarel.sdk;

/**
 * Asked before the SDK displays a message from a push; returning false keeps the SDK from
 * displaying it.
 */
public interface SMInAppMessageDisplay {

    /**
     * Returning true leaves the SDK to display the message as usual.
     */
    boolean onBeforeDisplay(SMInAppMessage inAppMessage);
}
