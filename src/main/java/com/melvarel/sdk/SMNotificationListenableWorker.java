/*
 * Runs as a WorkManager job that builds a notification message from the work input data and
 * displays it, completing a ListenableFuture through CallbackToFutureAdapter. When the
 * NeedsDecryption flag is set, the message is built only after the security key is retrieved, and
 * it is stored before display. Otherwise it is built and displayed at once. On each path the
 * future is either completed here with success or left to displayNotificationAsync, which receives
 * the completer.
 */
package com.melvarel.sdk;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Worker used to display a <code>Notification</code>.
 *
 */
public class SMNotificationListenableWorker extends ListenableWorker {

    public SMNotificationListenableWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    SMNotificationManager createNotificationManager(){
        return new SMNotificationManager();
    }

    PushManager createPushManager() {
        return new PushManager();
    }

    SMManager getSmManager() {
        return SMManager.getInstance();
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork(){
        SMLog.d("SM_SDK", "Worker starting...");

        try {
            // This probe only logs a hint about the missing dependency; execution still continues
            // to getFuture.
            Class.forName("androidx.concurrent.futures.CallbackToFutureAdapter");
        } catch (Exception e) {
            SMLog.e("SM_SDK", "WARNING: The Melvarel SDK cannot instantiate the androidx.concurrent.futures.CallbackToFutureAdapter class, are you missing the 'androidx.concurrent:concurrent-futures' dependency?", e);
        }

        return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<ListenableWorker.Result>() {

            @Override
            public Object attachCompleter(final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
                SMLog.d("SM_SDK", "The worker scheduled to display the notification started");
                Data inputData = getInputData();
                // Defaults to false when the key is absent, so input without the flag takes the
                // direct path.
                if(inputData.getBoolean("NeedsDecryption", false)){
                    SMCallback callback = new SMCallback() {
                        @Override
                        public void onSuccess(String response) {
                            // The message is built only after retrieveSecurityKey reports success;
                            // the response string itself is not used.
                            NotificationMessage msg = new NotificationMessage(inputData);
                            createPushManager().storeMessage(getApplicationContext(), msg);
                            // A message without an id finishes with Result.success() and is never
                            // displayed.
                            if (msg.messageId != null && !msg.messageId.isEmpty()) {
                                // When displayNotificationAsync returns null, the future is
                                // completed here with success; otherwise completion is left to the
                                // completer passed in.
                                AfterDownload afterDownload = createNotificationManager().displayNotificationAsync(getApplicationContext(), msg, NotificationMessage.bundleFromData(inputData), completer);
                                if (afterDownload == null) {
                                    completer.set(Result.success());
                                }
                            } else {
                                completer.set(Result.success());
                            }
                        }

                        @Override
                        public void onError(int errorCode, Exception exception) {
                            SMLog.e("SM_SDK", "An error occured while fetching the encryption key", exception);
                            // A failed key fetch fails the future with that exception, and no
                            // message is stored or displayed.
                            completer.setException(exception);
                        }
                    };
                    getSmManager().retrieveSecurityKey(callback);
                    return callback;
                }
                else {
                    NotificationMessage msg = new NotificationMessage(inputData);
                    if (msg.messageId != null && !msg.messageId.isEmpty()) {
                        AfterDownload afterDownload = createNotificationManager().displayNotificationAsync(getApplicationContext(), msg, NotificationMessage.bundleFromData(inputData), completer);
                        if (afterDownload == null) {
                            completer.set(Result.success());
                        }
                        return afterDownload;
                    } else {
                        completer.set(Result.success());
                        // Empty label returned because this path has no callback object.
                        return "";
                    }
                }
            }
        });
    }
}
