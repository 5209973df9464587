/*
 * Turns broadcasts about Plot geofence notifications into SDK events sent through
 * WebServiceManager. A sent notification becomes a push-received event and an opened one becomes a
 * push-opened event. Each event is tagged with integrator PLOT and with the message and geofence
 * ids.
 */
package com.melvarel.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.plotprojects.retail.android.SentNotification;

import java.util.Hashtable;

public class SMPlotNotificationEventReceiver extends BroadcastReceiver {

    private String MESSAGE_ID_PROPERTY = "MessageId";
    private String GEOFENCE_ID_PROPERTY = "GeofenceId";
    private String INTEGRATOR_PROPERTY = "Integrator";

    private int MESSAGE_ID_INDEX = 0;
    private int GEOFENCE_ID_INDEX = 1;

    WebServiceManager createWebServiceManager() {
        return new WebServiceManager();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        SentNotification notif = intent.getParcelableExtra("notification");
        WebServiceManager server = createWebServiceManager();
        Hashtable<String, String> advancedProps = new Hashtable<>();

        String action = intent.getAction();

        if (notif != null && action != null) {

            // The Plot notification id is read as "messageId;geofenceId"; parts 0 and 1 of the
            // split give the two properties.
            String[] compositeId = notif.getId().split(";");
            advancedProps.put(INTEGRATOR_PROPERTY, "PLOT");
            advancedProps.put(MESSAGE_ID_PROPERTY, compositeId[MESSAGE_ID_INDEX]);
            advancedProps.put(GEOFENCE_ID_PROPERTY, compositeId[GEOFENCE_ID_INDEX]);

            // Actions are matched with contains, so any action string holding the fragment counts,
            // and other actions send nothing. The event is built from the match id, not the
            // composite id.
            if (action.contains("plot.SentNotification")) {

                server.sendEvent(context, new SMEventPushReceived(notif.getMatchId(), BaseMessage.LogicalType.push, advancedProps));
            } else if (action.contains("plot.OpenedNotification")) {

                server.sendEvent(context, new SMEventPushOpened(notif.getMatchId(), BaseMessage.LogicalType.push, advancedProps));
            }
        }
    }
}
