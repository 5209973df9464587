/*
 * Handles Huawei Mobile Services push: each incoming message's data string goes to a new
 * PushManager. A new token is passed to a new RegistrationManager only when token fetching is not
 * disabled and the SDK runs on Huawei without Google services.
 */
package com.melvarel.sdk;

import android.os.Bundle;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

/**
 * Receives tokens and push messages from Huawei Mobile Services
 */
public class SMHuaweiMessagingService extends HmsMessageService {

    PushManager createPushManager() {
        return new PushManager();
    }

    RegistrationManager createRegistrationManager() {
        return new RegistrationManager();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The payload arrives as one string and is handed over unparsed.
        String data = remoteMessage.getData();
        PushManager pushManager = createPushManager();
        pushManager.handlePushPayload(data, this);
    }

    @Override
    public void onNewToken(String token, Bundle bundle) {
        if (!SMManager.doNotFetchToken && SMManager.huaweiWithoutGms) {
            SMLog.i("SM_SDK", "Token retrieved by HmsMessageService");
            createRegistrationManager().updateToken(this, token);
        }
    }

}
