/*
 * Receives push payloads, either as a JSON string or as intent extras, and routes each one to the
 * right presentation. processMessage sends a received event, stores the message, and then does one
 * of three things: shows it in the current activity, posts a simple system notification, or
 * schedules a WorkManager job for notifications that need media or a decryption key. The Bundle
 * built from the payload travels alongside the parsed message so that later steps can rebuild it.
 * Collaborators come from factory methods that a subclass can override.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

class PushManager {

    SMEventPushReceived createPushReceivedEvent(String messageId, BaseMessage.LogicalType logicalType, Hashtable<String, String> customProperties) {
        return new SMEventPushReceived(messageId, logicalType, customProperties);
    }

    NotificationMessageDisplayer createDisplayer() {
        return new NotificationMessageDisplayer();
    }

    OneTimeWorkRequest.Builder createWorkerBuilder() {
        return new OneTimeWorkRequest.Builder(SMNotificationListenableWorker.class);
    }

    SMManager getSdkManager() {
        return SMManager.getInstance();
    }

    SMNotificationManager createNotificationManager() {
        return new SMNotificationManager();
    }

    WebServiceManager createWebServiceManager() {
        return new WebServiceManager();
    }

    /**
     * Reports whether the app has no activities.
     */
    boolean isAppInBackground() {
        return getSdkManager().getApplicationStateHandler().hasNoActivities();
    }

    WorkManager getWorkManager(Context context) {
        return WorkManager.getInstance(context.getApplicationContext());
    }

    Constraints.Builder createConstraintsBuilder() {
        return new Constraints.Builder();
    }

    /**
     * The string is parsed twice: once into the message, and once into a Bundle of its raw keys
     * for later stages.
     */
    void handlePushPayload(String jsonContent, Context applicationContext) {
        NotificationMessage nfmsg = new NotificationMessage(jsonContent);
        Bundle bundle = NotificationMessage.bundleFromJson(jsonContent);
        processMessage(nfmsg, applicationContext, bundle);
    }

    /**
     * Missing extras leave the message null, which processMessage treats as not a push.
     */
    void handleIntent(Intent intent, Context applicationContext) {
        Bundle extra = intent.getExtras();
        NotificationMessage nfmsg = null;
        if (extra != null) {
            nfmsg = new NotificationMessage(extra);
        }
        processMessage(nfmsg, applicationContext, extra);
    }

    /**
     * A message without a non-empty messageId is ignored apart from a log line. It is shown only
     * when its display type is not Hidden, its message type is neither Hidden nor Undefined, and
     * notifications are enabled.
     */
    void processMessage(NotificationMessage nfmsg, Context applicationContext, Bundle bundle) {
        SMLog.i("SM_SDK", "Push about to be treated");

        // Read once up front, so every branch below uses the same state.
        boolean appInBackground = isAppInBackground();

        WebServiceManager webservice = createWebServiceManager();

        if (nfmsg != null && nfmsg.messageId != null && !nfmsg.messageId.equals("")) {
            SMEventPushReceived event = createPushReceivedEvent(nfmsg.messageId, nfmsg.logicalType, nfmsg.customProperties);
            webservice.sendEvent(applicationContext, event);

            if (nfmsg.displayType != NotificationMessage.DisplayType.Hidden
                    && nfmsg.messageType != SMMessageType.Hidden
                    && nfmsg.messageType != SMMessageType.Undefined
                    && getSdkManager().areNotificationEnabled()) {

                // An encrypted message without a key is stored only in the key callback below,
                // after it is parsed again, so the masked placeholder text is not cached here.
                if (!nfmsg.needsDecryption) {
                    storeMessage(applicationContext, nfmsg);
                }

                // In-app presentation is used only in the foreground, when the message is not
                // notification-only and display is automatic. It also applies only to plain
                // messages: no main action beyond simple, no buttons and no media. Anything else
                // falls through to the notification path below.
                if (!appInBackground && nfmsg.displayType != NotificationMessage.DisplayType.NotificationOnly && SMManager.remoteMessageDisplayType == SMRemoteMessageDisplayType.Automatic) {
                    if (nfmsg.mainButton == null || nfmsg.mainButton.action == SMLinkAction.simple) {

                        if ( nfmsg.notificationButtons == null || nfmsg.notificationButtons.length <= 0) {

                            String mediaUrl = nfmsg.mediaUrl;
                            if (mediaUrl == null || mediaUrl.equals("")) {

                                if (nfmsg.needsDecryption) {
                                    SMLog.i("SM_SDK", "The message needs decrypting");
                                    SMManager sdkManager = getSdkManager();
                                    // The key argument is not used. Instead the message is parsed
                                    // again from the original bundle, so init repeats its
                                    // decryption step, and the result is then stored and
                                    // presented.
                                    sdkManager.retrieveSecurityKey(new SMCallback(){
                                        @Override
                                        public void onSuccess(String key) {
                                            NotificationMessage nfmsg = new NotificationMessage(bundle);
                                            storeMessage(applicationContext, nfmsg);
                                            presentMessage(applicationContext, nfmsg, bundle);
                                        }

                                        @Override
                                        public void onError(int code, Exception e) {
                                            SMLog.e("SM_SDK", "Error while retrieving the security key", e);
                                        }
                                    });
                                } else {
                                    presentMessage(applicationContext, nfmsg, bundle);
                                }
                                // Returning here means no system notification follows in either
                                // branch, including a failed key fetch.
                                return;
                            }
                        }
                    }
                }

                // In the background, or in the foreground unless the display type is None, a
                // notification is posted. Messages with media, or still encrypted, go through a
                // worker that requires a network connection; all others are shown at once.
                if (appInBackground || (SMManager.remoteMessageDisplayType != SMRemoteMessageDisplayType.None)) {
                    String mediaUrl = nfmsg.mediaUrl;

                    if ((!(mediaUrl == null) && !mediaUrl.equals("")) || nfmsg.needsDecryption) {

                        // Checks that the WorkManager class is available at runtime
                        boolean hasWorkmanager = true;
                        try {
                            Class.forName("androidx.work.WorkManager");
                        } catch (Exception e) {
                            hasWorkmanager = false;
                            SMLog.e("SM_SDK", "WARNING: The Melvarel SDK cannot instantiate the androidx.work.WorkManager class, are you missing the 'androidx.work:work-runtime' dependency?", e);
                        }

                        if (hasWorkmanager) {
                            try {
                                SMLog.d("SM_SDK", "Schedule a worker to create the notification");
                                OneTimeWorkRequest.Builder workerBuilder = createWorkerBuilder();
                                Constraints.Builder constraints = createConstraintsBuilder();
                                Data.Builder builder = NotificationMessage.dataFromBundle(bundle);
                                // Passes needsDecryption into the worker's input, alongside the
                                // six payload keys.
                                builder.putBoolean("NeedsDecryption", nfmsg.needsDecryption);
                                constraints.setRequiredNetworkType(NetworkType.CONNECTED);
                                workerBuilder.setInputData(builder.build());
                                workerBuilder.setConstraints(constraints.build());
                                workerBuilder.setInitialDelay(0, TimeUnit.MILLISECONDS);
                                // Retries back off linearly from 3 seconds, for example 3 s, 6 s
                                // and 9 s for successive attempts.
                                workerBuilder.setBackoffCriteria(androidx.work.BackoffPolicy.LINEAR, 3000, TimeUnit.MILLISECONDS);
                                // The work is unique by messageId and uses APPEND, so a second
                                // push with the same id queues behind the first rather than
                                // replacing it.
                                getWorkManager(applicationContext).enqueueUniqueWork(nfmsg.messageId, ExistingWorkPolicy.APPEND, workerBuilder.build());
                                SMLog.d("SM_SDK", "Worker enqueued");
                            } catch (Exception err) {
                                SMLog.i("SM_SDK", err.getMessage());
                            }
                        }
                    } else {
                        SMNotificationManager notificationManager = createNotificationManager();
                        notificationManager.displayNotificationSimple(applicationContext, nfmsg, bundle);
                    }
                }
            }
        } else {
            SMLog.d("SM_SDK", "Not the payload of a Melvarel push, nothing is done.");
        }
    }

    /**
     * Always caches the notification. It is also copied into the in-app cache when it is not
     * notification-only and addInAppMessageFromPush is on.
     */
    void storeMessage(Context applicationContext, NotificationMessage nfmsg) {
        getSdkManager().getCacheManager().saveNotificationMessage(applicationContext, nfmsg);

        if (nfmsg.displayType != NotificationMessage.DisplayType.NotificationOnly && SMManager.addInAppMessageFromPush) {
            SMInAppMessage msg = new SMInAppMessage(nfmsg);
            SMLog.i("SM_SDK", "In-app message from push notification copied to In-app message cache");
            // Added once the cache has loaded, so the stored messages are kept beside it.
            getSdkManager().getCacheManager().loadInAppMessagesCache(applicationContext, loaded -> getSdkManager().getCacheManager().addInAppMessage(applicationContext, msg));
        }
    }

    /**
     * Uses the given context when it is an Activity, and otherwise the activity tracked by the
     * state handler. With no activity at all, it falls back to a simple system notification.
     */
    void presentMessage(Context context, NotificationMessage nfmsg, Bundle bundle) {
        Activity activity;
        if(context instanceof  Activity){
            activity = (Activity)context;
        } else  {
            SMLog.d("SM_SDK", "Retrieving current activity from ApplicationStateHandler");
            activity = getSdkManager().getApplicationStateHandler().getCurrentActivity();
        }

        if (activity != null) {
            NotificationMessageDisplayer displayer =  createDisplayer();
            displayer.display(activity, nfmsg);
        } else {
            SMNotificationManager notificationManager = createNotificationManager();
            notificationManager.displayNotificationSimple(context, nfmsg, bundle);
        }
    }

}
