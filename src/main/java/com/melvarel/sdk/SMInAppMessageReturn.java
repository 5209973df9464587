package com.melvarel.sdk;

import java.util.ArrayList;

/**
 * Receives the cached In-App messages.
 */
public interface SMInAppMessageReturn {

    void onRetrieve(ArrayList<SMInAppMessage> inAppMessages);
}
