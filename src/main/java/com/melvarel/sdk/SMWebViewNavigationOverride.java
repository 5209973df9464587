package com.melvarel.sdk;

import android.app.Activity;

/**
 * Lets the app decide what happens with each URL loaded in the web view of a message.
 */
public interface SMWebViewNavigationOverride {

    SMWebViewNavigationOption shouldHandleURL(Activity activity, String url);
}
