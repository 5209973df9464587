package com.melvarel.sdk;

import java.util.ArrayList;

/**
 * Receives the cached In-App contents.
 */
public interface SMInAppContentReturn {

    void onRetrieve(ArrayList<SMInAppContent> inAppContents);
}
