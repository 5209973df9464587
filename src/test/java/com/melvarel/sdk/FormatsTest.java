/*
 * Checks the request bodies the SDK builds and the serialized shapes it reads back, mostly without
 * a running SDK. The legacy and API-key builders of WebServiceManager are called directly, with a
 * device id planted in preferences. Events, messages and contents are round-tripped through Java
 * serialization, and an older message stream is assembled value by value for readExternal. The
 * last tests adapt older cache collections, reload contents and the last notification across a
 * restart, and reset the caches.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The request bodies the SDK builds and the cache formats it reads back.
 */
public class FormatsTest extends PlatformTest {

    /**
     * Round-trips an object through Java serialization in memory, so each result is a new instance
     * that has passed through its class's own read code. The unchecked cast holds because the
     * object read is the one just written.
     */
    @SuppressWarnings("unchecked")
    static <T> T readBack(T object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) in.readObject();
        }
    }

    /**
     * Builds a one-entry table for event data and button data.
     */
    static Hashtable<String, String> table(String key, String value) {
        Hashtable<String, String> table = new Hashtable<>();
        table.put(key, value);
        return table;
    }

    @Test
    public void legacyRequestsCarryTheActionAndItsFields() {
        sdk.setApplication(app);
        // buildLegacyRequest reads the device id from this preference, which is why DeviceID comes
        // out as device-1.
        sdk.getStorageManager().savePreference(app, "SMUniqueID", "device-1");
        WebServiceManager web = new WebServiceManager();

        // Only .data is kept for the click; for opened and setInfo the whole RequestProperties is
        // kept so that basePath can be checked too.
        Map<String, Object> click = web.buildLegacyRequest(new SMEventButtonClick("b1", "Buy", "m1",
                BaseMessage.LogicalType.inAppMessage, table("k", "v"), table("sku", "42")), app).data;
        WebServiceManager.RequestProperties opened = web.buildLegacyRequest(
                new SMEventPushOpened("c1", null, SMInAppContent.DisplayMode.UntilReplaced), app);
        WebServiceManager.RequestProperties setInfo = web.buildLegacyRequest(new SMEventSetInfo(), app);

        assertEquals("Buy", click.get("BtnLabel"));
        // BtnData comes from the last constructor argument; the k/v table is not part of it.
        assertEquals(table("sku", "42"), click.get("BtnData"));
        assertEquals("b1", click.get("BtnID"));
        assertEquals("m1", click.get("PushID"));
        // IsIAM is true because the click's logical type is inAppMessage.
        assertEquals(true, click.get("IsIAM"));
        assertEquals("ClickButton", click.get("Action"));
        assertEquals("device-1", click.get("DeviceID"));
        // TryCount is 1 for an event that has never been sent.
        assertEquals(1, click.get("TryCount"));
        assertEquals(true, opened.data.get("IsIAC"));
        // DisplayMode is sent as a number, here 1 for UntilReplaced.
        assertEquals(1, opened.data.get("DisplayMode"));
        assertEquals("/Events", opened.basePath);
        assertEquals("/Devices/Register", setInfo.basePath);
        assertEquals("Android", setInfo.data.get("PlatformName"));
        // IAMOptOut is sent as the string "1", not as a boolean.
        assertEquals("1", setInfo.data.get("IAMOptOut"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void apiKeyRequestsAreEventsWithRetryCountsAndSetInfosWithTheirFields() {
        sdk.setApplication(app);
        sdk.getStorageManager().savePreference(app, "SMUniqueID", "device-2");
        WebServiceManager web = new WebServiceManager();
        SMEventButtonClick click = new SMEventButtonClick("b1", "Buy", "c1", BaseMessage.LogicalType.inAppContent, null, table("sku", "42"));
        click.formatVersion = 3;

        // API-key requests wrap the event: type and source sit at the top level, and the event
        // fields go in a nested data map.
        WebServiceManager.RequestProperties event = web.buildEventRequest(click, app);
        WebServiceManager.RequestProperties custom = web.buildEventRequest(new SMEvent("basket", table("items", "2"), null), app);
        WebServiceManager.RequestProperties update = web.buildEventRequest(new SMEventSetInfo(new ArrayList<>(List.of("push_token"))), app);
        // The two-argument SetInfo with true is the full first registration, sent as POST with 16
        // entries. The list form sends a PUT that carries only the named keys.
        SMEventSetInfo first = new SMEventSetInfo(null, true);
        WebServiceManager.RequestProperties register = web.buildEventRequest(first, app);

        Map<String, Object> data = (Map<String, Object>) event.data.get("data");
        assertEquals("sdc.mobile.sdk.events.clicked", event.data.get("type"));
        assertEquals("sdc/mobile/sdk/device/device-2", event.data.get("source"));
        assertEquals("c1", data.get("external_reference"));
        assertEquals("iac", data.get("message_type"));
        assertEquals("b1", data.get("button_id"));
        assertEquals(2, event.data.get("retrycount"));
        assertEquals("/events", event.subPath);
        assertEquals("basket", ((Map<String, Object>) custom.data.get("data")).get("name"));
        // A custom event has no retrycount key, unlike the button click above.
        assertFalse(custom.data.containsKey("retrycount"));
        assertEquals("PUT", update.httpMethod);
        // The update body's key set must be exactly push_token, so no other info may be added.
        assertEquals(List.of("push_token"), new ArrayList<>(update.data.keySet()));
        assertEquals("POST", register.httpMethod);
        assertEquals(16, register.data.size());
        assertEquals(16, first.infoList.size());
    }

    @Test
    public void eventsReadBackAsFailedWithTheirFields() throws Exception {
        // Each event below is written and read back before its fields are checked.
        SMEventButtonClick click = readBack(new SMEventButtonClick("b1", "Buy", "m1", BaseMessage.LogicalType.inAppMessage, null, table("sku", "42")));
        SMEventSetInfo setInfo = readBack(new SMEventSetInfo(null, true));
        SMEventPushOpened opened = readBack(new SMEventPushOpened("c1", null, SMInAppContent.DisplayMode.OnlyOnce));
        SMEvent sent = new SMEvent("basket", table("items", "2"), null);
        SMEvent custom = readBack(sent);

        // A click read back from a stream reports Failed.
        assertEquals(SMEvent.Status.Failed, click.getStatus());
        assertEquals("Buy", click.BtnLabel);
        assertEquals(BaseMessage.LogicalType.inAppMessage, click.logicalType);
        assertEquals(SMEventActionEnum.ClickButton, click.actionType);
        assertTrue(setInfo.replace);
        assertEquals(SMInAppContent.DisplayMode.OnlyOnce, opened.displayMode);
        assertEquals("basket", custom.eventName);
        // equals and hashCode must survive the round trip, so a reloaded custom event matches the
        // one in memory.
        assertEquals(sent, custom);
        assertEquals(sent.hashCode(), custom.hashCode());
        assertEquals(SMEventActionEnum.PushReceived, readBack(new SMEventPushReceived("m2", BaseMessage.LogicalType.push, null)).actionType);
        assertEquals(SMEventActionEnum.InAppOptOut, readBack(new SMEventInAppOptOut()).actionType);
    }

    @Test
    public void messagesAndContentsReadBackWithTheirButtonsAndState() throws Exception {
        // The push body holds a JSON array of markers that must come back as mapMarkers; the
        // buttons go under btn, and mainAction supplies the main button.
        Intent push = PushTest.push("{\"id\":\"p1\",\"type\":4,\"body\":\"[{\\\"lat\\\":1.5,\\\"lng\\\":2.5,\\\"title\\\":\\\"Shop\\\"}]\"}",
                "btn", "[" + PushTest.button("b1", "One", 4, "https://example.org") + "]", "pushType", "1",
                "mainAction", "{\"id\":\"main\",\"action\":4,\"value\":\"https://example.org/main\"}");
        NotificationMessage notification = readBack(new NotificationMessage(push.getExtras()));
        SMInAppMessage message = new SMInAppMessage("{\"id\":\"m1\",\"type\":0,\"btn\":[" + PushTest.button("b1", "One", 0, "") + "]}");
        message.seen = true;
        SMInAppContent content = new SMInAppContent("{\"id\":\"c1\",\"type\":3,\"category\":\"news\",\"creation\":1700000000,\"links\":["
                + PushTest.button("l1", "Link", 4, "https://example.org") + "]}");
        content.seen = true;
        // A bitmap is attached before writing, and the read-back content must still have one.
        content.image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        SMInAppMessage messageBack = readBack(message);
        SMInAppContent contentBack = readBack(content);
        // A stream of version 1.4 has no boolean before sound and badge.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The values must follow the exact order readExternal uses for this version; a shifted
            // value would put chime or 3 in the wrong field.
            for (Object field : new Object[]{1.4, "Sale", "Half price", "", "", "p14", SMMessageType.Alert, 0L, null, new Hashtable<>(), "chime", 3, BaseMessage.LogicalType.push}) {
                out.writeObject(field);
            }
        }
        // An empty instance is filled by readExternal directly, as Externalizable deserialization
        // would do after the no-argument constructor.
        NotificationMessage older = new NotificationMessage();
        older.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals("Sale", notification.notificationTitle);
        assertEquals("b1", notification.notificationButtons[0].id);
        assertEquals("https://example.org/main", notification.mainButton.value);
        assertEquals(NotificationMessage.DisplayType.ShowDialog, notification.displayType);
        // A delta of zero requires the longitude to come back exactly.
        assertEquals(2.5, notification.mapMarkers[0].getLongitude(), 0);
        assertTrue(messageBack.hasBeenSeen());
        // Action 0 in the button JSON must come back as simple after the round trip.
        assertEquals(SMLinkAction.simple, messageBack.getButtons()[0].getAction());
        assertTrue(contentBack.hasBeenSeen());
        assertEquals("Link", contentBack.getLinks()[0].getLabel());
        assertNotNull(contentBack.getImage());
        assertEquals(SMContentType.Image, contentBack.getType());
        // The creation value must come back unchanged as a long.
        assertEquals(1700000000L, contentBack.getCreationDate());
        assertEquals("chime", older.sound);
        assertEquals(3, older.badge);
        assertEquals(BaseMessage.LogicalType.push, older.logicalType);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void olderCacheShapesAreAdapted() {
        CacheManager cache = new CacheManager();
        HashMap<String, InternalInAppMessage> old = new HashMap<>();
        old.put("m1", new InternalInAppMessage("{\"id\":\"m1\",\"type\":0}"));

        // The cache name selects the conversion. Older message-map entries become SMInAppMessage,
        // the event list becomes a CopyOnWriteArrayList, and null stays null.
        Object messages = cache.adaptCachedObject(old, "SMInAppMessagesCache");
        Object events = cache.adaptCachedObject(new ArrayList<>(List.of(new SMEvent())), "SMEventsCache");

        assertTrue(((Map<String, Object>) messages).get("m1") instanceof SMInAppMessage);
        assertTrue(events instanceof CopyOnWriteArrayList);
        assertNull(cache.adaptCachedObject(null, "SMInAppMessagesCache"));
    }

    @Test
    public void contentsAndTheLastNotificationSurviveARestart() throws Exception {
        SMSettings settings = settings(false);
        // A Daily refresh turns contents on, so start fetches them; the restart sets it to null,
        // so the contents must then come from the cache file, and only one fetch is logged.
        settings.InAppContentRefreshType = SMInAppRefreshType.Daily;
        startSdk(settings);
        sdk.displayNotification(app, PushTest.push("{\"id\":\"push-1\",\"type\":0}"));
        await(() -> !sdk.getInAppContents("news", SMContentType.Html, -1).isEmpty());
        // The test waits until the notifications cache file exists, so the restart has a last
        // notification to load.
        await(() -> app.getFileStreamPath("SMNotificationsCache").exists());

        // With asynchronous cache loading, the test uses the callback form of getInAppContents and
        // waits for both the contents and the last notification.
        settings.LoadCacheAsynchronously = true;
        settings.InAppContentRefreshType = null;
        restart(settings, "SMInAppContentCache");
        List<SMInAppContent> contents = new ArrayList<>();
        sdk.getInAppContents("news", SMContentType.Html, -1, contents::addAll);
        await(() -> !contents.isEmpty() && sdk.getLastRemotePushNotification() != null);

        // Both html contents of the news category must come back, in this order.
        assertEquals(List.of("iac-news-html-1", "iac-news-html-2"), InAppContentTest.ids(contents));
        assertEquals("push-1", sdk.getLastRemotePushNotification().get("id"));
        assertEquals(1, countPlatform("GET /IAC/"));
    }

    @Test
    public void aNewIdentityResetsTheCaches() {
        startSdk(settings(false));
        sdk.getCacheManager().addInAppMessage(app, new SMInAppMessage("{\"id\":\"m1\",\"type\":0}"));
        sdk.getCacheManager().addInAppContents(new ArrayList<>(List.of(new SMInAppContent("{\"id\":\"c1\",\"type\":1,\"category\":\"news\"}"))));
        sdk.getCacheManager().saveNotificationMessage(app, new NotificationMessage(PushTest.push("{\"id\":\"p1\"}").getExtras()));

        // resetCaches must empty the message and content caches, clear the last notification and
        // delete its file.
        sdk.getCacheManager().resetCaches(app);

        assertTrue(sdk.getCacheManager().getInAppMessages().isEmpty());
        assertTrue(sdk.getCacheManager().getInAppContents("news").isEmpty());
        assertNull(sdk.getLastRemotePushNotification());
        assertFalse(app.getFileStreamPath("SMNotificationsCache").exists());
    }
}
