/*
 * Shows a received message inside the running app and reports that it was opened. display first
 * broadcasts a will-display event and posts to the displayed-message observer. It then picks a
 * screen by message type, and finally sends a push-opened event and, for in-app messages, marks
 * the message as seen. Collaborators come from small package-private factory methods that a
 * subclass can override.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import java.util.Hashtable;

class NotificationMessageDisplayer {

    SMDialogFragment createDialog(InternalInAppMessage msg) {
        return SMDialogFragment.newInstance(msg);
    }

    SMManager getSdkManager() {
        return SMManager.getInstance();
    }

    WebServiceManager createWebServiceManager() {
        return new WebServiceManager();
    }

    Intent createIntent(Context context, Class<? extends Activity> cls) {
        return new Intent(context, cls);
    }

    SMEventPushOpened createPushOpenedEvent(String messageId, BaseMessage.LogicalType logicalType, Hashtable<String,String> customProperties) {
        return new SMEventPushOpened(messageId, logicalType, customProperties);
    }

    InAppMessageManager createInAppMessageManager() {
        return new InAppMessageManager();
    }

    /**
     * Broadcasts, intents and events use the application context; the activity itself is needed to
     * start screens and show the dialog.
     */
    void display(final Activity activity, InternalInAppMessage msg) {
        final Context context = activity.getApplicationContext();

        final Intent willDisplayNotificationIntent = new Intent("SMEventWillDisplayNotification");
        SMLog.i("SM_SDK", "Sending broadcast " + "SMEventWillDisplayNotification");
        SMLocalBroadcastManager.sendBroadcast(context, willDisplayNotificationIntent);

        getSdkManager().getObserverManager().getDisplayedMessageEvent().postValue(null);

        // Html, Url, Image and Passbook open SMViewActivity, and Map opens SMMapActivity, each
        // with request code 1 and the message as the "Notification" extra. Any other type becomes
        // a dialog. The default label sits between cases but only runs for types not listed.
        switch (msg.messageType) {
            case Html:
            case Url:
            {
                Intent intent = createIntent(context, SMViewActivity.class);
                intent.putExtra("Notification", msg);
                activity.startActivityForResult(intent, 1);
                break;
            }
            default: {
                SMDialogFragment dialogFragment = createDialog(msg);
                // The dialog needs an androidx fragment manager. Other activities get no UI, but
                // the event below is still sent.
                if (activity instanceof FragmentActivity) {
                    dialogFragment.show(
                        ((FragmentActivity) activity).getSupportFragmentManager(),
                        "dialog");
                } else {
                    SMLog.d("SM_SDK", "Could not show the dialog as the activity is not compatible with androidx");
                }
            }
            break;
            case Image: {
                Intent intent = createIntent(context, SMViewActivity.class);
                intent.putExtra("Notification", msg);
                activity.startActivityForResult(intent, 1);
                break;
            }
            case Passbook:
            {
                Intent intent = createIntent(context, SMViewActivity.class);
                intent.putExtra("Notification", msg);
                activity.startActivityForResult(intent, 1);
                break;
            }
            case Map:
            {
                // On Huawei devices without Google services, no map screen opens.
                if (SMManager.huaweiWithoutGms) {
                    SMLog.d("SM_SDK", "Maps are not supported with Huawei services");
                } else {
                    Intent intent = createIntent(context, SMMapActivity.class);
                    intent.putExtra("Notification", msg);
                    activity.startActivityForResult(intent, 1);
                }
                break;
            }
        }

        // Sent whether or not anything was shown above.
        final WebServiceManager webmanager = createWebServiceManager();
        final SMEventPushOpened event = createPushOpenedEvent(msg.messageId, msg.logicalType, msg.customProperties);
        webmanager.sendEvent(context, event);

        // Only in-app messages are marked as seen, and the message is cast to SMInAppMessage for
        // that call.
        if (msg.logicalType == BaseMessage.LogicalType.inAppMessage) {
            createInAppMessageManager().setMessageAsSeen(context, (SMInAppMessage)msg);
        }
    }
}
