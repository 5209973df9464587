package com.melvarel.example;

import android.app.Application;

import com.melvarel.sdk.SMInAppRefreshType;
import com.melvarel.sdk.SMManager;
import com.melvarel.sdk.SMSettings;

/**
 * An app that starts the SDK; the platform's URL, client id and key come from system properties.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before start, so the start itself is logged.
        SMManager.DEBUG = true;

        // Filled completely before start, which is given these settings.
        SMSettings settings = new SMSettings();
        settings.WebServiceUrl = System.getProperty("melvarel.url", "");
        settings.ClientId = System.getProperty("melvarel.clientId", "demo-client");
        settings.PrivateKey = System.getProperty("melvarel.privateKey", "demo-private-key");
        settings.InAppContentRefreshType = SMInAppRefreshType.Daily;
        // Started from the Application, so the SDK is running before any activity calls
        // getInstance.
        SMManager.getInstance().start(settings, this);
    }
}
