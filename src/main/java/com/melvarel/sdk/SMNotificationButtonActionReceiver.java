/*
 * Handles a tap on a notification action button. It rebuilds the message from the intent extras,
 * cancels the notification, reports a push-opened event and then a button-click event for the
 * button whose id matches buttonId. Both managers are created lazily and reused for the life of
 * this receiver instance.
 */
package com.melvarel.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

/**
 * Class used to intercept Button's action into a Notification
 *
 */
public class SMNotificationButtonActionReceiver extends BroadcastReceiver {
    private WebServiceManager webServiceManager;
    private NotificationManagerCompat notificationManager;

    /*default*/ WebServiceManager getWebServiceManager() {
        if (this.webServiceManager == null) {
            this.webServiceManager = new WebServiceManager();
        }
        return this.webServiceManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        NotificationMessage msg = new NotificationMessage(bundle);
        String notificationId = intent.getStringExtra("NotificationId");
        String buttonId = intent.getStringExtra("buttonId");

        NotificationManagerCompat notificationService = getNotificationManager(context);
        // The notification is cancelled by the NotificationId string as tag together with id 0, so
        // it must have been posted with that same tag and id.
        notificationService.cancel(notificationId, 0);

        // Send SMEventPushOpened
        getWebServiceManager().sendEvent(context, new SMEventPushOpened(msg.messageId, msg.logicalType, msg.customProperties));

        for (SMNotificationButton button : msg.notificationButtons) {
            // Only the first matching button is reported; if none matches, only the push-opened
            // event is sent.
            if (button.id.equals(buttonId)) {
                // The logical type is fixed to push here instead of being taken from the message.
                SMEventButtonClick event = new SMEventButtonClick(buttonId, button.label, msg.messageId, BaseMessage.LogicalType.push, msg.customProperties, button.data);
                getWebServiceManager().sendEvent(context, event);
                break;
            }
        }
    }

    /*default*/ NotificationManagerCompat getNotificationManager(Context context) {
        if (this.notificationManager == null) {
            this.notificationManager = NotificationManagerCompat.from(context);
        }
        return this.notificationManager;
    }
}
