package com.melvarel.sdk;

import android.util.Log;

/**
 * Logging of the SDK; debug and info lines are written only while {@link SMManager#DEBUG} is set.
 */
class SMLog {

    static void d(String tag, String message) {
        if (SMManager.DEBUG) {
            Log.d(tag, message);
        }
    }

    static void i(String tag, String message) {
        if (SMManager.DEBUG) {
            Log.i(tag, message);
        }
    }

    /**
     * Errors are always logged, whatever the value of DEBUG.
     */
    static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
