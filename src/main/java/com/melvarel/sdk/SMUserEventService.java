package com.melvarel.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Sends the events queued in API-key mode, then stops. The events are already cached, so a send
 * that fails stays there for the next retry.
 */
public class SMUserEventService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SMManager smManager = SMManager.getInstance();
        CacheManager cacheManager = smManager.getCacheManager();
        WebServiceManager webServiceManager = smManager.getWebServiceManager();

        SMEvent event;
        // Drains the queue; an event queued while the loop runs is sent by this same loop.
        while ((event = cacheManager.eventQueue.poll()) != null) {
            webServiceManager.dispatchEvent(this, event, true, null);
        }

        // stopSelf(startId) stops the service only if no later start has arrived, so a start for
        // newly queued events is not cut short. Not sticky: a killed service is not restarted, and
        // the cache keeps the events.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
