/*
 * Builds and posts a system notification for a NotificationMessage, wiring its tap and up to three
 * buttons to PendingIntents, and for one media type downloads a picture before posting.
 * displayNotification runs the steps in order: permission check, builder creation, content,
 * actions, then either an immediate post or a post from the AfterDownload callback, which also
 * completes the WorkManager completer. The builder is held in a field that both the method and
 * that callback use. createNotificationChannel creates or updates the channel named by
 * getChannelId. From API 26 that channel's light and vibration settings take the place of the ones
 * set on the builder.
 */
package com.melvarel.sdk;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.work.ListenableWorker;

import java.util.Objects;

class SMNotificationManager {

    /**
     * The builder that creates the notification that will be displayed
     */
    private NotificationCompat.Builder notifBuilder;

    /**
     * Create a new SMNotification with the builder.
     *
     * @param context         The context to use.
     * @param message         The notification message to display
     * @param extras          The data to associate with the intent to open when the notification is clicked
     * @param notificationTag When not null, the notification is built on the "SMChannel002" channel and no lights, vibration or sound are set on it
     * @param callback        The callback completed once the media image was handled, can be null
     * @return The AfterDownload object that was forwarded to the DownloadImage.execute call, or null if there was no image to download
     */
    private AfterDownload displayNotification(final Context context, final NotificationMessage message, final Bundle extras, final String notificationTag, final CallbackToFutureAdapter.Completer<ListenableWorker.Result> callback) {

        // POST_NOTIFICATIONS is a runtime permission only from API 33, the level after S_V2.
        // Without it nothing is built and null is returned, and the callback is not touched.
        if (getDeviceManager().getSdkVersion() > Build.VERSION_CODES.S_V2) {

            final String[] permissions = new String[] {
                    Manifest.permission.POST_NOTIFICATIONS
            };

            final PermissionManager permissionManager = getPermissionManager();

            if (!permissionManager.hasPermissions(context, permissions)) {
                SMLog.d("SM_SDK", "The permission to post notifications was not granted, therefore the notification will not be created as it will not display anyway");
                return null;
            }
        }

        SMManager smManager = getSMManager();
        Bitmap largeIcon = smManager.getNotificationLargeIcon();

        // The hash of the message id is the content intent's request code and appears in the log
        // line. The post itself is keyed by the message id as tag with id 0 (see
        // postNotification).
        int notificationId = message.messageId.hashCode();
        int iconColor = smManager.getNotificationIconColor();

        AfterDownload afterDownload = null;

        try {
            // getConstructor throws NoSuchMethodException when the NotificationCompat.Builder on
            // the classpath has no (Context, String channelId) constructor. The catch then falls
            // back to the one-argument constructor without a channel. If that also fails, nothing
            // is posted and null is returned.
            NotificationCompat.Builder.class.getConstructor(Context.class, String.class);

            if (notificationTag != null) {
                notifBuilder = new NotificationCompat.Builder(context, "SMChannel002");
            } else {
                notifBuilder = new NotificationCompat.Builder(context, getChannelId());
            }
        } catch (Exception e) {
            try {
                notifBuilder = new NotificationCompat.Builder(context);
            } catch (Exception ex) {
                SMLog.e("SM_SDK", "An error occurred while creating the notification", ex);
                return afterDownload;
            }
        }

        try {

            notifBuilder.setSmallIcon(smManager.getNotificationSmallIcon());

            if (largeIcon != null) {
                notifBuilder.setLargeIcon(largeIcon);
            }

            notifBuilder.setContentTitle(message.notificationTitle);
            // BigTextStyle shows the full body when the notification is expanded, while
            // setContentText gives the collapsed one-line text. A downloaded picture later
            // replaces this style with BigPictureStyle.
            notifBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message.notificationBody));
            notifBuilder.setContentText(message.notificationBody);

            // A colour of 0 is treated as unset, so the platform's default accent stays.
            if (iconColor != 0) {
                notifBuilder.setColor(iconColor);
            }

            // Before API 26, lights, vibration and sound are set on each notification: a green
            // light on for 1000 ms and off for 500 ms, and a vibration that starts at once and
            // lasts 250 ms. From API 26 the channel controls these, and createNotificationChannel
            // gives it the same light and pattern.
            if (notificationTag == null && getDeviceManager().getSdkVersion() < Build.VERSION_CODES.O) {
                notifBuilder.setLights(Color.GREEN, 1000, 500);

                long[] vibePattern = {0, 250};
                notifBuilder.setVibrate(vibePattern);

                if (message.sound != null && !message.sound.equals("")) {
                    // Any non-empty sound value gives the default sound; the value itself is not
                    // used.
                    notifBuilder.setDefaults(Notification.DEFAULT_SOUND);
                }
            }

            if (message.notificationButtons != null) {
                int buttonCount = 0;
                for (SMNotificationButton button : message.notificationButtons) {
                    // At most three buttons are added and the rest are dropped. Each uses the hash
                    // of its push's message id and its own id as request code.
                    if (buttonCount >= 3) {
                        break;
                    }
                    // Actions get icon 0, so no icon resource is attached to them.
                    notifBuilder.addAction(0, button.label, createActionPendingIntent(context, true, Objects.hash(message.messageId, button.id), button, message, extras));
                    buttonCount++;
                }
            }

            // A tap on the body uses the main button with isButtonAction false. That flag decides
            // the DisplayMessage extra and the target chosen in createActionPendingIntent.
            notifBuilder.setContentIntent(createActionPendingIntent(context, false, notificationId, message.mainButton, message, extras));
            notifBuilder.setAutoCancel(true);

            // Only mediaType "3", matched after lower-casing, starts a download. An empty URL or
            // any other type leaves afterDownload null, so the notification is posted straight
            // away below.
            if (message.mediaUrl != null && !message.mediaUrl.equals("")) {
                switch (message.mediaType.toLowerCase()) {
                    case "3":
                        // This callback runs when DownloadImage finishes and posts the
                        // notification itself, which is why the immediate post below is skipped.
                        // It reads the notifBuilder field as it stands when the callback runs.
                        afterDownload = new AfterDownload() {
                            @Override
                            public void onAfterDownload(Bitmap image) {

                                SMLog.i("SM_SDK", "onAfterDownload...");

                                // If the download fails the notification is posted without the
                                // picture.
                                if (image != null) {

                                    SMLog.i("SM_SDK", "Image downloaded correctly");
                                    NotificationCompat.BigPictureStyle notifStyle = newBigPictureStyle();
                                    notifStyle.bigPicture(image);
                                    // The expanded picture view shows the app's large icon, while
                                    // the collapsed view uses the downloaded picture as its large
                                    // icon.
                                    notifStyle.bigLargeIcon(largeIcon);
                                    notifBuilder.setLargeIcon(image);
                                    notifBuilder.setStyle(notifStyle);
                                }

                                postNotification(context, notifBuilder, message.messageId, notificationId);

                                if (callback != null) {
                                    // The completer is only set inside this callback. Paths that
                                    // end without an AfterDownload leave it untouched.
                                    callback.set(ListenableWorker.Result.success());
                                }
                            }
                        };
                        getDownloadImage().execute(message.mediaUrl, afterDownload);
                        break;
                }
            }

            if (afterDownload == null) {
                postNotification(context, notifBuilder, message.messageId, notificationId);
            }

            return afterDownload;

        } catch (Exception ex) {
            SMLog.e("SM_SDK", "An error occurred while creating the notification", ex);
        }

        return afterDownload;
    }

    NotificationCompat.BigPictureStyle newBigPictureStyle() {
        return new NotificationCompat.BigPictureStyle();
    }

    String getChannelId() {
        // A null or empty configured id falls back to "SMChannel001". For example,
        // notificationChannelId "offers" gives "offers".
        return SMManager.notificationChannelId != null && !"".equals(SMManager.notificationChannelId) ? SMManager.notificationChannelId : "SMChannel001";
    }

    /**
     * These package-private factories each return a new object, or the SMManager singleton, and
     * can be overridden in a subclass.
     */
    DeviceManager getDeviceManager() {
        return new DeviceManager();
    }

    DownloadImage getDownloadImage() {
        return new DownloadImage();
    }

    Intent newIntent() {
        return new Intent();
    }

    PermissionManager getPermissionManager() {
        return new PermissionManager();
    }

    SMManager getSMManager() {
        return SMManager.getInstance();
    }

    void displayNotificationSimple(final Context context, final NotificationMessage message, final Bundle extras) {

        displayNotification(context, message, extras, null, null);
    }

    TaskStackBuilder createTaskStackBuilder(Context context) {
        return TaskStackBuilder.create(context);
    }

    AfterDownload displayNotificationAsync(final Context context, final NotificationMessage message, final Bundle extras, final CallbackToFutureAdapter.Completer<ListenableWorker.Result> callback) {

        return displayNotification(context, message, extras, null, callback);
    }

    void postNotification(Context context, NotificationCompat.Builder notifBuilder, String messageId, int notificationId) {

        // Errors while building or posting are logged and swallowed, so the caller gets no signal
        // of failure.
        try {

            NotificationManagerCompat notifManager = NotificationManagerCompat.from(context);
            Notification notification = notifBuilder.build();
            // FLAG_AUTO_CANCEL is also ORed into the built notification, on top of setAutoCancel
            // on the builder, so a tap dismisses it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            SMLog.d("SM_SDK", "Displaying the notification " + notificationId);
            // The notification is posted with tag messageId and id 0. A second post for the same
            // message id therefore replaces the earlier notification instead of adding another.
            notifManager.notify(messageId, 0, notification);
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Error while trying to display the notification", e);
        }
    }

    PendingIntent createActionPendingIntent(Context context, boolean isButtonAction, int requestCode, SMNotificationButton button, final NotificationMessage message, final Bundle extras) {

        Intent intent = newIntent();
        // DisplayMessage is true for a body tap when displayType is null, and for every intent
        // when displayType is ShowDialog. For example, a button on a message whose displayType is
        // null gets false.
        intent.putExtra("DisplayMessage", (!isButtonAction && message.displayType == null) || (message.displayType == NotificationMessage.DisplayType.ShowDialog));
        intent.putExtra("NotificationId", message.messageId);
        // These extras are added after the two fixed ones, so a key of the same name in extras
        // overrides them.
        intent.putExtras(extras);
        // SINGLE_TOP reuses the target activity when it is already on top of its task and delivers
        // the intent to its onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_ONE_SHOT lets each PendingIntent fire once. FLAG_IMMUTABLE, available from API 23,
        // stops whoever receives the PendingIntent from changing its intent.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_ONE_SHOT;

        if (isButtonAction && button != null) {
            intent.putExtra("buttonId", button.id);
        }

        PendingIntent pi;

        // A simple button sends a broadcast to SMNotificationButtonActionReceiver and opens no
        // activity. A deeplink, from a button or the main action, becomes ACTION_VIEW on the
        // button's value. Everything else opens SMManager.NOTIFICATION_ACTIVITY.
        if (isButtonAction && button != null && button.action == SMLinkAction.simple) {
            intent.setClass(context, SMNotificationButtonActionReceiver.class);
            // Distinct request codes keep the PendingIntents of one notification apart, because
            // the platform matches PendingIntents without comparing their extras.
            pi = PendingIntent.getBroadcast(context, requestCode, intent, flags);
        } else {
            if (button != null && button.action == SMLinkAction.deeplink) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(button.value));
            } else {
                intent.setClass(context, SMManager.NOTIFICATION_ACTIVITY);
            }

            // With a back stack, TaskStackBuilder adds the target's declared parent activities, so
            // Back leads into the app rather than out of it.
            if (getSMManager().getApplicationStateHandler().shouldBuildBackStack()) {
                TaskStackBuilder taskStackBuilder = createTaskStackBuilder(context);
                taskStackBuilder.addNextIntentWithParentStack(intent);
                pi = taskStackBuilder.getPendingIntent(requestCode, flags);
            } else {
                pi = PendingIntent.getActivity(context, requestCode, intent, flags);
            }
        }

        return pi;
    }

    void createNotificationChannel(Context context) {
        // Channels exist only from API 26. The reflection check guards against a runtime that
        // lacks the NotificationChannel class.
        if (getDeviceManager().getSdkVersion() >= Build.VERSION_CODES.O) {

            boolean isNotificationChannelSupported = false;

            try {
                Class.forName("android.app.NotificationChannel");
                isNotificationChannelSupported = true;
            } catch (Exception ex) {
            }

            if (isNotificationChannelSupported) {

                boolean needToUpdatePropertiesOfExistingChannel = false;
                String channelId = getChannelId();

                NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
                NotificationChannel sm_channel = mNotificationManager.getNotificationChannel(channelId);

                // A missing channel is created at default importance. Its name comes from
                // notificationChannelName, or is "SMDefaultChannel" when that is null or empty.
                if (sm_channel == null) {
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;

                    String channelName = "SMDefaultChannel";
                    if (SMManager.notificationChannelName != null && !"".equals(SMManager.notificationChannelName)) {
                        channelName = SMManager.notificationChannelName;
                    }

                    NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                    channel.enableLights(true);
                    channel.setLightColor(Color.GREEN);
                    channel.enableVibration(true);
                    channel.setVibrationPattern(new long[]{0, 250});
                    channel.setDescription(SMManager.notificationChannelDescription);
                    mNotificationManager.createNotificationChannel(channel);
                } else {
                    // An existing channel is renamed only when a non-empty, non-default configured
                    // name differs from its current name. It gets a new description when a
                    // non-empty configured one differs. For example, a channel named
                    // "SMDefaultChannel" with "Offers" configured is renamed to "Offers".
                    // Importance, light and vibration stay as the channel already has them.
                    String existingChannelName = sm_channel.getName() != null ? sm_channel.getName().toString() : "";
                    String existingChannelDescription = sm_channel.getDescription();

                    if (SMManager.notificationChannelName != null && !"".equals(SMManager.notificationChannelName)
                            && !"SMDefaultChannel".equals(SMManager.notificationChannelName) && !existingChannelName.equals(SMManager.notificationChannelName)) {
                        sm_channel.setName(SMManager.notificationChannelName);
                        needToUpdatePropertiesOfExistingChannel = true;
                    }

                    if (SMManager.notificationChannelDescription != null && !"".equals(SMManager.notificationChannelDescription) && (existingChannelDescription == null || !existingChannelDescription.equals(SMManager.notificationChannelDescription))) {
                        sm_channel.setDescription(SMManager.notificationChannelDescription);
                        needToUpdatePropertiesOfExistingChannel = true;
                    }

                    // Registering a channel again with an existing id is how the platform applies
                    // the changed name and description. The call is skipped when nothing changed.
                    if (needToUpdatePropertiesOfExistingChannel) {
                        mNotificationManager.createNotificationChannel(sm_channel);
                    }
                }
            }
        }
    }

    void noOp() {
    }
}
