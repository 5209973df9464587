/*
 * Robolectric tests of starting, reloading, event sending, token handling and the notification
 * opt-in. Each test drives the shared sdk instance from PlatformTest against the platform object,
 * whose lines() log records every request as a text line. Tests wait for background work with
 * await or awaitPlatform, then count the logged lines that contain a given fragment. The expected
 * counts are exact, so they prove that a request was not repeated as well as that it was sent.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CoreTest extends PlatformTest {

    /**
     * Builds the one-entry data table that most events below carry.
     */
    private static Hashtable<String, String> data(String key, String value) {
        Hashtable<String, String> data = new Hashtable<>();
        data.put(key, value);
        return data;
    }

    @Test
    public void startRegistersTheDeviceAndCreatesTheChannel() {
        List<String> ids = new ArrayList<>();
        // The observer is registered before start, so the id published during start is captured,
        // and the list must hold exactly that one id.
        sdk.getObserverManager().observeDeviceId(activity(), ids::add);

        startSdk(settings(false));

        assertEquals(List.of(sdk.getDeviceId()), ids);
        // A count of exactly one legacy registration marked new shows that start registered the
        // device a single time.
        assertEquals(1, countPlatform("POST /Devices/Register device=" + sdk.getDeviceId() + " action=SetInfo registered=new"));
        assertNotNull(NotificationManagerCompat.from(app).getNotificationChannel("SMChannel001"));
    }

    @Test
    public void anEmptyClientIdLeavesItNotStarted() {
        SMSettings settings = settings(false);
        // With an empty ClientId, start must leave the SDK unstarted, and the event sent
        // afterwards must not reach the platform at all.
        settings.ClientId = "";
        sdk.start(settings, app);
        sdk.sendSMEvent(new SMEvent("tap", data("k", "v"), null));

        assertFalse(sdk.sdkStarted);
        assertTrue(platform.lines().isEmpty());
    }

    @Test
    public void reloadWithANewIdentityRegistersTheDeviceAgain() {
        startSdk(settings(false));
        String legacyId = sdk.getDeviceId();
        List<String> answers = new ArrayList<>();

        // settings(true) switches to the API-key identity, so the device gets a new id and
        // registers through the versioned devices path, and the callback reports success.
        sdk.reload(settings(true), new SMCallback() {
            @Override
            public void onSuccess(String answer) {
                answers.add("success");
            }

            @Override
            public void onError(int statusCode, Exception exception) {
                answers.add("error " + statusCode);
            }
        });
        // The callback runs later on the main thread, so the test polls until an answer has
        // arrived.
        await(() -> !answers.isEmpty());

        assertEquals(List.of("success"), answers);
        assertNotEquals(legacyId, sdk.getDeviceId());
        assertEquals(1, countPlatform("POST /api/mobile/v1/sdk/devices/ device=" + sdk.getDeviceId() + " action=SetInfo registered=new"));
    }

    @Test
    public void signedCustomEventsAreSentOnlyWhenTheirValuesChange() {
        startSdk(settings(false));

        // The repeated event with the same value must be dropped and the changed one sent.
        // Requests run one at a time in order, so seeing the items=2 body means the earlier sends
        // are finished.
        sdk.sendSMEvent(new SMEvent("basket", data("items", "1"), null));
        sdk.sendSMEvent(new SMEvent("basket", data("items", "1"), null));
        sdk.sendSMEvent(new SMEvent("basket", data("items", "2"), null));
        awaitPlatform("{\"items\":\"2\"}");

        assertEquals(2, countPlatform("action=UserCustomEvent"));
    }

    @Test
    public void apiKeyEventsAreSentByTheUserEventService() {
        startSdk(settings(true));

        sdk.sendSMEvent(new SMEvent("basket", data("items", "1"), null));
        // In API-key mode the event is queued and a service start is requested. Robolectric only
        // records started services, so the test runs that service by hand.
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(SMUserEventService.class, service).create().startCommand(0, 1);
        awaitPlatform("type=sdc.mobile.sdk.events.custom name=basket");

        assertEquals(SMUserEventService.class.getName(), service.getComponent().getClassName());
        assertEquals(1, countPlatform("registered=new simulator"));
        // The service drains the queue with poll, so nothing is left once it has sent the event.
        assertTrue(sdk.getCacheManager().eventQueue.isEmpty());
    }

    @Test
    public void deviceInfosAreSentOnceForTheSameExternalId() {
        startSdk(settings(false));

        SMDeviceInfos infos = new SMDeviceInfos();
        infos.ExternalId = "customer-7";
        // The second call carries the same ExternalId, and only one known registration is
        // expected; the id is also stored under SMExternalId.
        sdk.sendDeviceInfos(infos);
        sdk.sendDeviceInfos(infos);
        await(() -> countPlatform("action=SetInfo registered=known") == 1);

        assertEquals("customer-7", sdk.getStorageManager().getPreference(app, "SMExternalId"));
    }

    @Test
    public void aServerErrorKeepsTheEventForTheNextStart() throws Exception {
        startSdk(settings(false));
        // While failEvents is on, the platform refuses event requests, so the event stays cached
        // with status Failed.
        platform.failEvents(true);

        sdk.sendSMEvent(new SMEvent("basket", data("items", "3"), null));
        await(() -> sdk.getCacheManager().getEvents().stream().anyMatch(event -> event.getStatus() == SMEvent.Status.Failed));
        platform.failEvents(false);
        // After the restart, the failed event must be sent again with try=2, its second attempt,
        // and then leave the cache.
        restart(settings(false), "SMEventsCache");
        awaitPlatform("action=UserCustomEvent data={\"items\":\"3\"} try=2");

        await(() -> sdk.getCacheManager().getEvents().isEmpty());
        // Loading the events cache once more after it has emptied must not throw.
        sdk.getCacheManager().loadEventsCache(app, null);
    }

    @Test
    public void aRefusedApiKeyEventIsSentAgainWhenTheAppReturnsTwoMinutesAfterTheStart() {
        startSdk(settings(true));
        platform.failEvents(true);
        sdk.sendSMEvent(new SMEvent("basket", data("items", "4"), null));
        Robolectric.buildService(SMUserEventService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        await(() -> sdk.getCacheManager().getEvents().stream().anyMatch(event -> event.getStatus() == SMEvent.Status.Failed));
        platform.failEvents(false);

        // Opening a screen right away must not start the service; only a return after a stop and
        // the later timestamp triggers a resend.
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).peekNextStartedService());
        screen.pause().stop();
        // Moving the recorded start back by 120001 puts the return past the two-minute mark named
        // in the test.
        SMManager.timestamp -= 120001;
        screen.restart();
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Robolectric.buildService(SMUserEventService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        awaitPlatform("type=sdc.mobile.sdk.events.custom name=basket");

        await(() -> sdk.getCacheManager().getEvents().isEmpty());
    }

    @Test
    public void anEventSentBeforeTheFirstSetInfoWaitsForIt() {
        // start is called directly, without startSdk, and the event follows at once. Even so, the
        // first logged line must be the SetInfo.
        sdk.start(settings(false), app);
        sdk.sendSMEvent(new SMEvent("early", data("when", "before registration"), null));

        awaitPlatform("action=UserCustomEvent");

        assertTrue(platform.lines().get(0).contains("action=SetInfo"));
    }

    @Test
    public void aNewFirebaseTokenIsStoredSentAndObserved() {
        startSdk(settings(false));
        List<String> tokens = new ArrayList<>();
        sdk.getObserverManager().observeToken(activity(), tokens::add);

        // The same token is set twice, yet it must be stored, observed and sent exactly once.
        sdk.setFirebaseToken("firebase-token-1");
        sdk.setFirebaseToken("firebase-token-1");
        awaitPlatform("registered=known");

        assertEquals("firebase-token-1", sdk.getGCMToken());
        assertEquals(List.of("firebase-token-1"), tokens);
        assertEquals(1, countPlatform("registered=known"));
    }

    @Test
    public void aDeviceWithHuaweiServicesOnlyTakesItsTokenFromHuawei() {
        // Installing this package makes the SDK set the flag checked below. A token is still
        // fetched at start; then the messaging service's onNewToken replaces it and sends a second
        // known registration.
        PackageInfo hmsCore = new PackageInfo();
        hmsCore.packageName = "com.huawei.hwid";
        shadowOf(app.getPackageManager()).installPackage(hmsCore);

        startSdk(settings(false));
        await(() -> !sdk.getGCMToken().isEmpty());
        String fetched = sdk.getGCMToken();
        Robolectric.buildService(SMHuaweiMessagingService.class).create().get().onNewToken("huawei-token-2", null);
        await(() -> countPlatform("registered=known") == 2);

        assertTrue(SMManager.huaweiWithoutGms);
        assertNotEquals("", fetched);
        assertEquals("huawei-token-2", sdk.getGCMToken());
    }

    @Test
    public void notificationsAreOptedInAndOut() {
        startSdk(settings(false));
        FragmentActivity activity = activity();

        // Disabling and then enabling each send a SetInfo, which is why two known registrations
        // are awaited.
        assertTrue(sdk.areNotificationEnabled());
        sdk.disableNotifications();
        assertFalse(sdk.areNotificationEnabled());
        sdk.enableNotifications();
        assertTrue(sdk.areNotificationEnabled());
        await(() -> countPlatform("registered=known") == 2);

        assertTrue(sdk.areNotificationsAllowedByOS());
        assertTrue(sdk.isPostNotificationPermissionGranted());
        assertFalse(sdk.isExplanationNeededForPostNotificationPermission(activity));
        // Denying POST_NOTIFICATIONS flips the permission check to false, and the request code 7
        // must reach the permission request that Robolectric records.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(sdk.isPostNotificationPermissionGranted());
        sdk.requestPostNotificationPermission(activity, 7);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
