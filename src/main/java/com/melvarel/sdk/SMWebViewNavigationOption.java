package com.melvarel.sdk;

/**
 * What the web view of a message does with a URL it is about to load.
 */
public enum SMWebViewNavigationOption {
    ResumeNavigation,
    StopNavigation,
    StopNavigationAndExecuteDeeplink
}
