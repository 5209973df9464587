/*
 * Stores a changed push token in preferences and in SMManager.registrationId, then sends a
 * set-info event naming push_token and announces the token through a local broadcast and the token
 * observer.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Keeps the push token of the device and reports a new one to the platform.
 */
class RegistrationManager {

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    /**
     * A token equal to the stored one sends nothing.
     */
    void updateToken(Context context, String token) {
        SMManager smManager = getSMManager();
        StorageManager storageManager = smManager.getStorageManager();

        // token must not be null; a missing stored preference simply does not match, so the new
        // token counts as changed.
        if (token.equals(storageManager.getPreference(context, "RegistrationID"))) {
            SMLog.i("SM_SDK", "Token did not change, setInfo not sent.");
            return;
        }

        storageManager.savePreference(context, "RegistrationID", token);
        SMManager.registrationId = token;

        // The event names only the field that changed, push_token; the new value itself was stored
        // just above.
        SMEventSetInfo infoEvent = new SMEventSetInfo(new ArrayList<String>(Collections.singletonList("push_token")));
        smManager.getWebServiceManager().sendEvent(context, infoEvent);

        Intent intent = new Intent("SMReceivedGCMToken");
        intent.putExtra("SMDataGCMToken", token);
        SMLocalBroadcastManager.sendBroadcast(context, intent);
        smManager.getObserverManager().getTokenEvent().postValue(token);
    }
}
