package com.melvarel.sdk;

/**
 * Callback notified of the result of a call to the platform.
 */
public interface SMCallback {

    void onSuccess(String answer);

    void onError(int statusCode, Exception exception);
}
