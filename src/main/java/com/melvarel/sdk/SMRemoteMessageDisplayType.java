package com.melvarel.sdk;

/**
 * Whether the SDK shows a received push itself.
 */
public enum SMRemoteMessageDisplayType {
    Automatic,
    /**
     * With None the SDK does not show a received push itself.
     */
    None
}
