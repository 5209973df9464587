/*
 * Checks the SDK's push handling end to end: a push arrives as an Intent with "aps" and "sm" JSON
 * extras, the SDK posts a notification or shows a dialog, and it reports to the platform. Posted
 * notifications are looked up in the shadow NotificationManager by message id, dialogs through
 * dialogOf, and reports as log lines such as "action=PushReceived push=<id>". Tests that involve
 * media or encryption start WorkManager first, because that processing goes through
 * SMNotificationListenableWorker. Taps are replayed by starting SMNotificationActivity or
 * SMNotificationButtonActionReceiver with the Intent saved in a notification's PendingIntent.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.huawei.hms.push.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PushTest extends PlatformTest {

    /**
     * Alert title and body for every push; the tests expect "Sale" and "Half price today" as the
     * notification's title and text.
     */
    private static final String APS = "{\"alert\":{\"title\":\"Sale\",\"body\":\"Half price today\"}}";
    /**
     * Four buttons, one more than the three actions the first test expects on the posted
     * notification.
     */
    private static final String FOUR_BUTTONS = "[" + button("b1", "One", 4, "https://example.org/1") + "," + button("b2", "Two", 0, "")
            + "," + button("b3", "Three", 3, "shop@example.org") + "," + button("b4", "Four", 1, "123") + "]";

    static String button(String id, String label, int action, String value) {
        // No escaping is done, so ids, labels and values must not contain quotes or backslashes.
        return "{\"id\":\"" + id + "\",\"label\":\"" + label + "\",\"action\":" + action + ",\"value\":\"" + value + "\"}";
    }

    static Intent push(String sm, String... extras) {
        Intent intent = new Intent();
        intent.putExtra("aps", APS);
        intent.putExtra("sm", sm);
        // Extras are read as key, value pairs; an odd count runs past the end of the array and
        // throws.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    Notification posted(String messageId) {
        // Looks the notification up by tag equal to the message id and by id 0; returns null when
        // nothing is posted under that tag.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(messageId, 0);
    }

    /**
     * Starts WorkManager as the app's merged manifest would, on a validated network, in the app's
     * main process.
     */
    void initWorkManager() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        // The active network is given the internet and validated capabilities, so WorkManager sees
        // a usable connection.
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        // Clears the WorkManager instance left by an earlier test, since initialize throws if an
        // instance already exists.
        WorkManagerImpl.setDelegate(null);
        // The default process name is set to the current process, so WorkManager runs here as it
        // would in the app's main process.
        WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build());
    }

    static Intent saved(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    @Test
    public void aPushPostsANotificationWithAtMostThreeButtonsAndTheConfiguredIcons() {
        startSdk(settings(false));
        // The icons and color are set after start, and the test expects them on the notification
        // posted next.
        sdk.setNotificationSmallIcon(R.drawable.sm_ic_navigation_forward);
        sdk.setNotificationLargeIcon(R.drawable.ic_stat_name);
        sdk.setNotificationIconColor(0xFF336699);

        sdk.displayNotification(app, push("{\"id\":\"push-1\",\"type\":0}", "btn", FOUR_BUTTONS));
        // The PushReceived report is awaited before the notification is inspected, so the checks
        // run after the SDK has finished handling the push.
        awaitPlatform("action=PushReceived push=push-1");

        Notification notification = posted("push-1");
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, notification.actions.length);
        assertEquals(R.drawable.sm_ic_navigation_forward, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals(0xFF336699, notification.color);
        // The last push is also kept in memory, keyed by the fields of the "sm" JSON.
        assertEquals("push-1", sdk.getLastRemotePushNotification().get("id"));
    }

    @Test
    public void aPlainPushWhileTheAppIsInFrontIsShownAtOnce() {
        startSdk(settings(false));
        FragmentActivity activity = activity();

        sdk.displayNotification(app, push("{\"id\":\"push-2\",\"type\":0,\"body\":\"Come and see\"}"));
        // With an activity in front, the test expects the SDK to open the message itself, so it
        // waits for the PushOpened report.
        awaitPlatform("action=PushOpened push=push-2");

        DialogFragment dialog = dialogOf(activity);
        assertEquals("Come and see", ((TextView) dialog.getDialog().findViewById(R.id.sm_dialog_message)).getText().toString());
        // No tray notification is expected, but the receipt is still reported exactly once.
        assertNull(posted("push-2"));
        assertEquals(1, countPlatform("action=PushReceived push=push-2"));
    }

    @Test
    public void aHuaweiPushIsPostedTheSameWay() {
        startSdk(settings(false));

        // The payload is a single JSON object whose "aps" and "sm" keys hold what the Intent form
        // carries as separate extras.
        Robolectric.buildService(SMHuaweiMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("{\"aps\":" + APS + ",\"sm\":{\"id\":\"push-3\",\"type\":0}}"));
        awaitPlatform("action=PushReceived push=push-3");

        assertEquals("Sale", posted("push-3").extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void hiddenForeignAndNotificationOnlyPushes() {
        startSdk(settings(false));
        FragmentActivity activity = activity();

        // Three pushes: one with pushType "-1", one whose "sm" has no id, and one with pushType
        // "0".
        sdk.displayNotification(app, push("{\"id\":\"push-hidden\",\"type\":0}", "pushType", "-1"));
        sdk.displayNotification(app, push("{\"type\":0}"));
        sdk.displayNotification(app, push("{\"id\":\"push-tray\",\"type\":0}", "pushType", "0"));
        awaitPlatform("action=PushReceived push=push-tray");

        // Only two of the three pushes are reported as received.
        assertEquals(2, countPlatform("action=PushReceived"));
        assertNull(posted("push-hidden"));
        assertNotNull(posted("push-tray"));
        // No dialog is expected even though an activity is in front.
        assertNull(dialogOf(activity));
    }

    @Test
    public void aMediaPushOfType3IsPostedWithItsPictureByTheWorker() {
        initWorkManager();
        startSdk(settings(false));

        // Media type 3 with a file the platform serves, type 1 with the same file, and type 3 with
        // a file name that the test then expects to get no picture.
        sdk.displayNotification(app, push("{\"id\":\"push-4\",\"type\":0}",
                "pushMedia", "{\"url\":\"" + platform.url() + "/media/sale.png\",\"type\":3}"));
        sdk.displayNotification(app, push("{\"id\":\"push-5\",\"type\":0}",
                "pushMedia", "{\"url\":\"" + platform.url() + "/media/sale.png\",\"type\":1}"));
        sdk.displayNotification(app, push("{\"id\":\"push-6\",\"type\":0}",
                "pushMedia", "{\"url\":\"" + platform.url() + "/media/missing.gif\",\"type\":3}"));
        await(() -> posted("push-4") != null && posted("push-5") != null && posted("push-6") != null);
        // Work for a message without an id still finishes.
        OneTimeWorkRequest noId = new OneTimeWorkRequest.Builder(SMNotificationListenableWorker.class)
                .setInputData(new Data.Builder().putString("aps", APS).putString("sm", "{\"type\":0}").build()).build();
        // Queued straight to WorkManager with no id in "sm"; the test expects the work to reach
        // SUCCEEDED.
        WorkManager.getInstance(app).enqueue(noId);
        await(() -> {
            try {
                return WorkManager.getInstance(app).getWorkInfoById(noId.getId()).get().getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // Only the first of the three notifications is expected to carry a picture.
        assertNotNull(posted("push-4").extras.get(Notification.EXTRA_PICTURE));
        assertNull(posted("push-5").extras.get(Notification.EXTRA_PICTURE));
        assertNull(posted("push-6").extras.get(Notification.EXTRA_PICTURE));
    }

    /**
     * Fixed 16-byte IV, the AES block size, shared by the encrypting code and the token sent in
     * the push.
     */
    static final byte[] IV = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    static String encrypt(String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key text is hashed with SHA-256, which gives a 32-byte, AES-256 key. For example,
        // "Secret body" is 11 bytes, PKCS5 pads it to one 16-byte block, and Base64 turns that
        // block into 24 characters.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.US_ASCII)), "AES"),
                new IvParameterSpec(IV));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    static Intent encryptedPush(String id, String key) throws Exception {
        // The "sm" JSON carries the encrypted body and, under encrypt.token, the Base64 of the IV.
        Intent intent = push("{\"id\":\"" + id + "\",\"type\":0,\"body\":\"" + encrypt(key, "Secret body") + "\",\"encrypt\":{\"token\":\""
                + Base64.getEncoder().encodeToString(IV) + "\"}}");
        // Replaces the plain "aps" extra set by push() with an encrypted title and text.
        intent.putExtra("aps", "{\"alert\":{\"title\":\"" + encrypt(key, "Secret title") + "\",\"body\":\"" + encrypt(key, "Secret text") + "\"}}");
        return intent;
    }

    @Test
    public void anEncryptedPushIsDecryptedByTheWorkerOnceTheKeyIsFetched() throws Exception {
        initWorkManager();
        startSdk(settings(false));

        sdk.displayNotification(app, encryptedPush("push-6", "demo-encryption-key"));
        // The notification appears only after the worker has fetched the key and decrypted the
        // content.
        await(() -> posted("push-6") != null);

        assertEquals("Secret title", posted("push-6").extras.getString(Notification.EXTRA_TITLE));
        // Exactly one key request is expected for the push.
        assertEquals(1, countPlatform("action=GetSecurityKey"));
        // The last push is expected to be kept in its decrypted form.
        assertEquals("Secret title", sdk.getLastRemotePushNotification().get("title"));
    }

    @Test
    public void retrievingAnEncryptedMessageDecryptsItOrMasksItWithTheWrongKey() throws Exception {
        startSdk(settings(false));
        List<String> read = new ArrayList<>();
        OnSMNotificationMessageRetrieved callback = new OnSMNotificationMessageRetrieved() {
            @Override
            public void onSuccess(SMNotificationMessage message) {
                read.add(message.getNotificationTitle() + " / " + message.getIAMBody());
            }

            @Override
            public void onError(Exception exception) {
                read.add("error");
            }
        };

        sdk.retrieveNotificationMessage(encryptedPush("push-7", "demo-encryption-key"), callback);
        // The first call is awaited because it has to fetch the key from the platform.
        await(() -> read.size() == 1);
        // No await follows this call, so the assertion expects its callback to have run before
        // retrieveNotificationMessage returns.
        sdk.retrieveNotificationMessage(encryptedPush("push-8", "another-key"), callback);

        // Content encrypted with a key other than the one fetched comes back as "(Encrypted)"
        // rather than as an error.
        assertEquals(List.of("Secret title / Secret body", "(Encrypted) / (Encrypted)"), read);
    }

    @Test
    public void tappingTheNotificationShowsTheDialogWhoseButtonRunsItsAction() {
        startSdk(settings(false));
        // Posted with pushType "1" and one button in the "sm" JSON.
        sdk.displayNotification(app, push("{\"id\":\"push-9\",\"type\":0,\"body\":\"Open the shop?\",\"btn\":["
                + button("shop", "Shop", 4, "https://example.org/shop") + "]}", "pushType", "1"));
        awaitPlatform("action=PushReceived push=push-9");

        // Opening the notification is replayed by starting the activity with the Intent its
        // contentIntent carries.
        Intent tap = saved(posted("push-9").contentIntent);
        ActivityController<SMNotificationActivity> controller = Robolectric.buildActivity(SMNotificationActivity.class, tap).setup();
        awaitPlatform("action=PushOpened push=push-9");
        DialogFragment dialog = dialogOf(controller.get());
        ((Button) dialog.getDialog().findViewById("shop".hashCode())).performClick();
        awaitPlatform("action=ClickButton push=push-9 button=shop");
        // Runs pending transactions again, so the dismissal of the dialog after the click takes
        // effect.
        dialogOf(controller.get());

        assertEquals(SMNotificationActivity.class.getName(), tap.getComponent().getClassName());
        // The notification is expected to be gone from the tray once it has been opened.
        assertNull(posted("push-9"));
        assertEquals("https://example.org/shop", shadowOf(app).getNextStartedActivity().getDataString());
        // After the button runs its action, the test expects the notification activity to finish
        // itself.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aTappedNotificationButtonRunsOnlyTheFirstMatchAndSimpleOnesGoToTheReceiver() throws Exception {
        startSdk(settings(false));
        // Two buttons share the id "mail"; the third uses action 0.
        sdk.displayNotification(app, push("{\"id\":\"push-10\",\"type\":0}", "btn", "[" + button("mail", "Mail", 3, "shop@example.org") + ","
                + button("mail", "Mail again", 2, "123") + "," + button("later", "Later", 0, "") + "]"));
        awaitPlatform("action=PushReceived push=push-10");
        Notification notification = posted("push-10");

        // The first button's tap goes through SMNotificationActivity.
        Robolectric.buildActivity(SMNotificationActivity.class, saved(notification.actions[0].actionIntent)).setup();
        awaitPlatform("button=mail");
        Intent simple = saved(notification.actions[2].actionIntent);
        // The third button's tap is delivered straight to the receiver its PendingIntent targets.
        new SMNotificationButtonActionReceiver().onReceive(app, simple);
        awaitPlatform("button=later");

        assertEquals("mailto:shop@example.org", shadowOf(app).getNextStartedActivity().getDataString());
        // Only one click is reported for the shared id "mail".
        assertEquals(1, countPlatform("button=mail"));
        // Each of the two taps reports PushOpened once.
        assertEquals(2, countPlatform("action=PushOpened push=push-10"));
        assertEquals(SMNotificationButtonActionReceiver.class.getName(), simple.getComponent().getClassName());
    }

    @Test
    public void buttonsWithTheSameIdInTwoPushesEachActForTheirOwnPush() {
        startSdk(settings(false));
        sdk.displayNotification(app, push("{\"id\":\"ceo-c1\",\"type\":0}", "btn", "[" + button("yes", "Yes", 4, "https://ceo.example/a") + "]"));
        sdk.displayNotification(app, push("{\"id\":\"ceo-c2\",\"type\":0}", "btn", "[" + button("yes", "Yes", 4, "https://ceo.example/b") + "]"));
        awaitPlatform("action=PushReceived push=ceo-c2");

        Intent second = saved(posted("ceo-c2").actions[0].actionIntent);
        // The button intent carries its own push id, which is how two buttons with the same id are
        // told apart.
        assertEquals("ceo-c2", second.getStringExtra("NotificationId"));
        Robolectric.buildActivity(SMNotificationActivity.class, second).setup();
        awaitPlatform("action=ClickButton push=ceo-c2 button=yes");

        // Clicking the second push's button reports nothing for the first push.
        assertEquals(0, countPlatform("action=ClickButton push=ceo-c1"));
    }

    @Test
    public void aDeepLinkMainButtonOpensTheLinkAndReportsABodyTap() {
        startSdk(settings(false));
        // mainAction describes the notification body itself rather than a listed button.
        sdk.displayNotification(app, push("{\"id\":\"push-11\",\"type\":0}", "mainAction",
                "{\"id\":\"main\",\"action\":13,\"value\":\"shop://offers\"}"));
        awaitPlatform("action=PushReceived push=push-11");

        Intent tap = saved(posted("push-11").contentIntent);
        sdk.checkAndDisplayMessage(tap, activity());
        // The prefix "button=" matches a click report with any button id, an empty one included.
        awaitPlatform("action=ClickButton push=push-11 button=");

        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("shop://offers", tap.getDataString());
        // The tap intent itself is ACTION_VIEW with the link as data, so the SDK starts no
        // activity of its own.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theAppReportsAndShowsNotificationMessages() {
        startSdk(settings(false));
        Intent intent = push("{\"id\":\"push-12\",\"type\":0,\"btn\":[" + button("ok", "OK", 0, "") + "]}");
        sdk.displayNotification(app, intent);
        // Built from the same extras, so the reports below refer to push-12.
        SMNotificationMessage message = new SMNotificationMessage(intent.getExtras());

        sdk.setNotificationMessageAsReceived(message);
        sdk.setNotificationMessageAsSeen(message);
        sdk.setButtonAsClicked(message, message.getIAMButtons()[0]);
        FragmentActivity activity = activity();
        sdk.displayLastReceivedRemotePushNotification(activity);
        // Only the click report is awaited; the counts below are read once it has arrived.
        awaitPlatform("action=ClickButton push=push-12 button=ok");

        // One receipt from displayNotification and one from setNotificationMessageAsReceived.
        assertEquals(2, countPlatform("action=PushReceived push=push-12"));
        // At least two, because displaying the last push may report another opening.
        assertTrue(countPlatform("action=PushOpened push=push-12") >= 2);
        assertNotNull(dialogOf(activity));
        // Copied into a HashMap, so the check works on the contents, whatever map type the SDK
        // returns.
        assertFalse(new HashMap<>(sdk.getLastRemotePushNotification()).isEmpty());
    }
}
