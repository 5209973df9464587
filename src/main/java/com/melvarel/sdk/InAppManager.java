/*
 * Base for managers of one in-app content type, keyed by inAppType. It decides whether a refresh
 * is due from a stored last-fetch time, records new fetch times and sends broadcasts carrying one
 * Serializable extra. Storage, clock and intents come through overridable methods, and the web
 * service manager is created on first use and reused.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

abstract class InAppManager {
    private final String             inAppType;
    private       WebServiceManager  webServiceManager;
    private final String LAST_FETCH = "LastFetch";

    public InAppManager(String inAppType) {
        this.inAppType = inAppType;
    }

    SMManager getSmManager() {
        return SMManager.getInstance();
    }


    StorageManager getStorage(){
        return new StorageManager();

    }

    long getTimeMillis(){
        return System.currentTimeMillis();

    }
    WebServiceManager getWebServiceManager() {
        if(webServiceManager == null)
            webServiceManager = new WebServiceManager();
        return webServiceManager;
    }
    Intent createIntent(String name){
        return new Intent(name);
    }
    /**
     * Returns -1 when refresh is off or not yet due, 0 when nothing is stored, else the stored
     * time. Example: Hourly with lastFetch 1,000,000 at now 4,700,000 gives 3,700,000 > 3,600,000,
     * so 1,000,000 is returned; at 4,600,000 it returns -1.
     */
    long getLastFetchIfRefreshDue(Context context, SMInAppRefreshType refreshType) {
        if(refreshType == null)
            return -1;

        long interval = 0;

        switch(refreshType)
        {
            case None:
                return -1;

            case Daily:
                interval = 1000 * 60 * 60 * 24;
                break;

            case Hourly:
                interval = 1000 * 60 * 60;
                break;

            case Minutely:
                interval = 1000 * 60;
                break;
        }
        // The key is the type followed by "LastFetch", so each type keeps its own time; stored
        // text that is not a number makes parseLong throw.
        String lastFetchStr = getStorage().getPreference(context, inAppType + LAST_FETCH);
        long lastFetch = !"".equals(lastFetchStr) ? Long.parseLong(lastFetchStr) : 0;

        if(lastFetch == 0) {
            return 0;
        } else if((getTimeMillis() - lastFetch) > interval) {
            return lastFetch;
        }

        return -1;

    }

    /**
     * Stored as decimal text, matching the parse in getLastFetchIfRefreshDue.
     */
    void saveLastFetch(Context context, long timestamp) {
        getStorage().savePreference(context, inAppType + LAST_FETCH, String.valueOf(timestamp));
    }

    void sendBroadcast(Context context,String broadcast, String key,Serializable value) {
        Intent intent = createIntent(broadcast);
        intent.putExtra(key, value);
        SMLog.i("SM_SDK", "Sending broadcast " + broadcast);
        SMLocalBroadcastManager.sendBroadcast(context, intent);
    }
}
