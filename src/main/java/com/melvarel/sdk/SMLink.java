package com.melvarel.sdk;

/**
 * Implementation of an external link
 *
 */
public class SMLink extends SMNotificationButton {

    /**
     * Kept at 1 so that cached links stay readable.
     */
    static final long serialVersionUID = 1; //Used for caching serialization
}
