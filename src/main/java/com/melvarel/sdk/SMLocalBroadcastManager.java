/*
 * Sends an intent through the androidx LocalBroadcastManager when that class can be loaded at
 * runtime; otherwise it only logs a debug hint.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class SMLocalBroadcastManager {

    static void sendBroadcast(Context context, Intent intent){
        try {
            // A missing library is detected here by ClassNotFoundException before getInstance is
            // reached.
            Class.forName("androidx.localbroadcastmanager.content.LocalBroadcastManager");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (ClassNotFoundException ignored){
            SMLog.d("SM_SDK", "LocalBroadcastManager class not found. You need to use the observers.");
        } catch (Exception e){
            SMLog.e("SM_SDK", "Error while trying to send a local broadcast", e);
        }
    }
}
