/*
 * Exercises in-app messages: enabling and the refresh schedule, how each message type is
 * displayed, dialog button layout, seen and deleted state across a restart, cache expiry, and the
 * view and map screens. Most tests begin with startWithMessages, which waits for the six messages
 * the platform serves. They then read them through cached(), which refills the shared received
 * list from the SDK's asynchronous getter. The map test replaces Google's map delegates with
 * proxies, so it can fire the map-loaded callback and inspect the camera bounds.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzal;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class InAppMessageTest extends PlatformTest {

    /**
     * Shared by every cached() call and cleared each time; message objects returned earlier stay
     * usable after it is refilled.
     */
    private final List<SMInAppMessage> received = new ArrayList<>();

    List<String> ids(List<SMInAppMessage> messages) {
        // Sorted by id so that assertions do not depend on cache order.
        return messages.stream().map(SMInAppMessage::getId).sorted().collect(Collectors.toList());
    }

    List<SMInAppMessage> cached() {
        received.clear();
        // Asynchronous getter; the wait below requires a non-empty cache, so cached() only suits
        // tests that already have messages.
        sdk.getInAppMessages(received::addAll);
        await(() -> !received.isEmpty());
        return received;
    }

    SMInAppMessage cached(String id) {
        // Returns null when no cached message has the id.
        return cached().stream().filter(message -> message.getId().equals(id)).findFirst().orElse(null);
    }

    void startWithMessages() {
        SMSettings settings = settings(false);
        settings.InAppMessageRefreshType = SMInAppRefreshType.Daily;
        startSdk(settings);
        await(() -> sdk.getCacheManager().getInAppMessages().size() == 6);
    }

    @Test
    public void enablingFetchesTheMessagesForTheObserverAndTheBroadcast() {
        startSdk(settings(false));
        FragmentActivity activity = activity();
        List<SMInAppMessage[]> observed = new ArrayList<>();
        sdk.getObserverManager().observeInAppMessages(activity, observed::add);
        List<Serializable> broadcast = broadcasts("SMReceivedInAppMessage", "SMDataInAppMessages");

        sdk.enableInAppMessages(SMInAppRefreshType.Minutely);
        await(() -> !observed.isEmpty() && !broadcast.isEmpty());
        sdk.enableInAppMessages(SMInAppRefreshType.Minutely);

        assertTrue(sdk.areInAppMessagesEnabled());
        assertEquals(6, observed.get(0).length);
        assertEquals(6, ((List<?>) broadcast.get(0)).size());
        assertEquals(6, cached().size());
        assertEquals(1, countPlatform("action=InAppOptOut"));
        assertEquals(1, countPlatform("messages=6"));
        sdk.disableInAppMessages();
        assertFalse(sdk.areInAppMessagesEnabled());
    }

    @Test
    public void theFirstSetInfoAndTheAppComingToTheFrontFetchWhenDue() {
        startWithMessages();

        // Sets up, pauses and stops an activity so the app goes to the background.
        Robolectric.buildActivity(FragmentActivity.class).setup().pause().stop();
        // Dates the last fetch 25 hours back, more than a day, so the Daily refresh is due when
        // the app comes back to the front.
        sdk.getStorageManager().savePreference(app, "InAppMessageLastFetch", String.valueOf(System.currentTimeMillis() - 25 * 3600 * 1000L));
        // Bringing a new activity to the front triggers the second fetch, shown by a second
        // request reporting six messages.
        Robolectric.buildActivity(FragmentActivity.class).setup();
        await(() -> countPlatform("messages=6") == 2);

        assertEquals(List.of("iam-alert-1", "iam-html-1", "iam-image-1", "iam-map-1", "iam-passbook-1", "iam-url-1"), ids(cached()));
    }

    @Test
    public void theRefreshTypeSaysWhenAFetchIsDue() {
        InAppMessageManager manager = new InAppMessageManager();
        long now = System.currentTimeMillis();

        // None is never due here; with no fetch saved, Daily is due and returns 0 as the last
        // fetch.
        assertEquals(-1, manager.getLastFetchIfRefreshDue(app, SMInAppRefreshType.None));
        assertEquals(0, manager.getLastFetchIfRefreshDue(app, SMInAppRefreshType.Daily));
        manager.saveLastFetch(app, now - 30 * 1000L);
        // 30 seconds is under a minute, so Minutely is not due and -1 comes back.
        assertEquals(-1, manager.getLastFetchIfRefreshDue(app, SMInAppRefreshType.Minutely));
        manager.saveLastFetch(app, now - 2 * 60 * 1000L);
        // Two minutes is due for Minutely, which returns the saved time, but not for Hourly.
        assertEquals(now - 2 * 60 * 1000L, manager.getLastFetchIfRefreshDue(app, SMInAppRefreshType.Minutely));
        assertEquals(-1, manager.getLastFetchIfRefreshDue(app, SMInAppRefreshType.Hourly));
        manager.saveLastFetch(app, now - 2 * 3600 * 1000L);
        // Two hours passes the Hourly interval but is still short of Daily.
        assertEquals(now - 2 * 3600 * 1000L, manager.getLastFetchIfRefreshDue(app, SMInAppRefreshType.Hourly));
        assertEquals(-1, manager.getLastFetchIfRefreshDue(app, SMInAppRefreshType.Daily));
    }

    @Test
    public void anAlertIsShownInADialogWhoseButtonRunsItsAction() {
        startWithMessages();
        FragmentActivity activity = activity();

        sdk.displayMessage("iam-alert-1", activity);
        // The button's view id is the hashCode of its string id, as with every dialog button
        // below.
        DialogFragment dialog = dialogOf(activity);
        ((Button) dialog.getDialog().findViewById("btn-open".hashCode())).performClick();
        awaitPlatform("action=ClickButton push=iam-alert-1 button=btn-open");

        assertEquals(1, countPlatform("action=PushOpened push=iam-alert-1"));
        assertEquals(platform.url() + "/media/welcome.png", shadowOf(app).getNextStartedActivity().getDataString());
        // Clicking an alert button also marks the message seen.
        assertTrue(cached("iam-alert-1").hasBeenSeen());
    }

    @Test
    public void theDisplayerPicksTheScreenOfEachType() {
        startWithMessages();
        FragmentActivity activity = activity();

        List<String> screens = new ArrayList<>();
        // The message types other than the alert open an activity rather than a dialog, and the
        // message travels in the "Notification" extra.
        for (String id : List.of("iam-html-1", "iam-url-1", "iam-image-1", "iam-passbook-1", "iam-map-1")) {
            sdk.displayMessage(id, activity);
            Intent started = shadowOf(activity).getNextStartedActivity();
            screens.add(started.getComponent().getShortClassName() + " " + ((SMInAppMessage) started.getSerializableExtra("Notification")).getId());
        }
        // Each display reports a PushOpened, five in all.
        await(() -> countPlatform("action=PushOpened") == 5);

        assertEquals(List.of(".SMViewActivity iam-html-1", ".SMViewActivity iam-url-1", ".SMViewActivity iam-image-1",
                ".SMViewActivity iam-passbook-1", ".SMMapActivity iam-map-1"), screens);
        // None of these types leaves a dialog behind.
        assertNull(dialogOf(activity));
    }

    @Test
    public void aDialogLaysItsButtonsInRowsThatFitItsWidth() {
        startSdk(settings(false));
        FragmentActivity activity = activity();
        SMInAppMessage shortLabels = new SMInAppMessage("{\"id\":\"a\",\"type\":0,\"btn\":[" + PushTest.button("1", "Yes", 0, "")
                + "," + PushTest.button("2", "No", 0, "") + "," + PushTest.button("3", "Later", 0, "") + "]}");
        // A 300-character label cannot share a row, so the two buttons take two rows.
        SMInAppMessage longLabel = new SMInAppMessage("{\"id\":\"b\",\"type\":0,\"btn\":[" + PushTest.button("1", "Yes".repeat(100), 0, "")
                + "," + PushTest.button("2", "No", 0, "") + "]}");
        // A message without buttons still gets one button, labelled "OK" with the id "#".
        SMInAppMessage noButton = new SMInAppMessage("{\"id\":\"c\",\"type\":0}");

        List<Integer> children = new ArrayList<>();
        for (SMInAppMessage message : List.of(shortLabels, longLabel, noButton)) {
            SMDialogFragment.newInstance(message).show(activity.getSupportFragmentManager(), "dialog-" + message.getId());
            // Runs the pending show transaction so that the dialog and its views exist before the
            // lookup.
            activity.getSupportFragmentManager().executePendingTransactions();
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog-" + message.getId());
            LinearLayout container = dialog.getDialog().findViewById(R.id.sm_dialog_button_container);
            children.add(container.getChildCount());
            if (message == noButton) {
                assertEquals("OK", ((Button) container.findViewById("#".hashCode())).getText().toString());
            }
        }

        assertEquals(List.of(1, 2, 1), children);
        assertTrue(((ViewGroup) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog-a")).getDialog()
                .findViewById(R.id.sm_dialog_button_container)).getChildAt(0) instanceof LinearLayout);
    }

    @Test
    public void seenStateDeletionAndButtonActionsStayAcrossARestart() throws Exception {
        startWithMessages();
        sdk.setInAppMessageAsSeen(cached("iam-html-1"));
        sdk.setInAppMessageAsSeen(cached("iam-url-1"));
        sdk.setInAppMessageAsUnseen(cached("iam-url-1"));
        sdk.deleteInAppMessage("iam-image-1");
        sdk.deleteInAppMessages(new String[]{"iam-map-1", "iam-passbook-1"});
        SMInAppMessage alert = cached("iam-alert-1");
        sdk.executeButtonAction(activity(), alert.getButtons()[0], alert);
        awaitPlatform("button=btn-ok");
        Thread.sleep(300);

        SMSettings settings = settings(false);
        settings.LoadCacheAsynchronously = true;
        // With this setting, the push shown below is added to the message list, which is why
        // push-7 appears among the cached ids.
        settings.AddInAppMessageFromPushToInAppMessageList = true;
        restart(settings, "SMInAppMessagesCache");
        sdk.displayNotification(app, PushTest.push("{\"id\":\"push-7\",\"type\":0}"));
        await(() -> sdk.getLastRemotePushNotification() != null);

        assertEquals(List.of("iam-alert-1", "iam-html-1", "iam-url-1", "push-7"), ids(cached()));
        assertTrue(cached("iam-html-1").hasBeenSeen());
        assertFalse(cached("iam-url-1").hasBeenSeen());
        // Marking html-1 seen reported it opened once, and the restart sends no second report.
        assertEquals(1, countPlatform("action=PushOpened push=iam-html-1"));
    }

    @Test
    public void expiredMessagesLeaveTheCache() {
        // With a week as the clear interval, "old" (8 days) goes and "recent" (6 days) stays.
        // "expired" goes because of its past expiration; "valid" stays because its expiration is
        // in the future.
        SMManager.clearCacheInterval = SMClearCache.Week;
        CacheManager cache = new CacheManager();
        long now = System.currentTimeMillis();
        SMInAppMessage expired = new SMInAppMessage("{\"id\":\"expired\",\"type\":0,\"expiration\":\"2020-01-01T00:00:00.000Z\"}");
        SMInAppMessage old = new SMInAppMessage("{\"id\":\"old\",\"type\":0}");
        SMInAppMessage recent = new SMInAppMessage("{\"id\":\"recent\",\"type\":0}");
        SMInAppMessage valid = new SMInAppMessage("{\"id\":\"valid\",\"type\":0,\"expiration\":\"2099-01-01T00:00:00.000Z\"}");
        cache.addInAppMessages(app, new ArrayList<>(List.of(expired, old, recent, valid)));
        // The timestamps are set after the messages are added to the cache.
        old.timestamp = now - 8 * 24 * 3600 * 1000L;
        recent.timestamp = now - 6 * 24 * 3600 * 1000L;

        cache.clearExpiredCache(app);

        assertEquals(List.of("recent", "valid"), ids(cache.getInAppMessages()));
        // A clear just done means another is not yet due.
        assertFalse(cache.isCacheClearDue(app));
    }

    @Test
    public void theViewActivityLoadsTheBodyAndRunsTheButtonsOfTheActionBar() {
        startWithMessages();
        SMInAppMessage html = cached("iam-html-1");
        SMInAppMessage passbook = cached("iam-passbook-1");

        SMViewActivity htmlView = Robolectric.buildActivity(SMViewActivity.class,
                new Intent(app, SMViewActivity.class).putExtra("Notification", html)).setup().get();
        SMViewActivity passbookView = Robolectric.buildActivity(SMViewActivity.class,
                new Intent(app, SMViewActivity.class).putExtra("Notification", passbook)).setup().get();
        // Runs the main looper's pending tasks so that the activities' menus and web views are
        // ready.
        ShadowLooper.idleMainLooper();
        Menu menu = passbookView.menu;
        // Menu item 0 is the passbook's button, "Add to wallet"; clicking it reports the button
        // and opens the pass URL.
        shadowOf(passbookView).clickMenuItem(0);
        awaitPlatform("action=ClickButton push=iam-passbook-1 button=btn-pass");

        // The HTML body is loaded as Base64 data (flag 0 is Base64.DEFAULT), so it is decoded
        // before searching for the text.
        assertTrue(new String(android.util.Base64.decode(shadowOf(htmlView.webView).getLastLoadData().data, 0)).contains("Winter sale"));
        assertFalse(htmlView.webView.getSettings().getAllowFileAccess());
        assertEquals(platform.url() + "/media/pass.png", shadowOf(passbookView.webView).getLastLoadedUrl());
        assertEquals("Add to wallet", menu.findItem(0).getTitle().toString());
        assertEquals(platform.url() + "/media/pass.png", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void aUrlMessageBrowsesWithBackAndForwardAndTheAppMayStopANavigation() {
        startWithMessages();
        List<String> asked = new ArrayList<>();
        // Consulted for each shouldOverrideUrlLoading call: "shop:" links stop the navigation and
        // run as deeplinks, and every other link resumes.
        SMManager.webViewNavigationOverride = (activity, url) -> {
            asked.add(url);
            return url.startsWith("shop:") ? SMWebViewNavigationOption.StopNavigationAndExecuteDeeplink : SMWebViewNavigationOption.ResumeNavigation;
        };
        SMViewActivity view = Robolectric.buildActivity(SMViewActivity.class,
                new Intent(app, SMViewActivity.class).putExtra("Notification", cached("iam-url-1"))).setup().get();
        ShadowLooper.idleMainLooper();
        Menu menu = view.menu;
        WebViewClient client = shadowOf(view.webView).getWebViewClient();

        // Two history entries and an onLoadResource call leave the menu with back enabled and
        // forward disabled.
        shadowOf(view.webView).pushEntryToHistory(platform.url() + "/media/page.png");
        shadowOf(view.webView).pushEntryToHistory(platform.url() + "/media/next.png");
        client.onLoadResource(view.webView, platform.url() + "/media/next.png");
        boolean[] afterLoad = {menu.findItem(R.id.sm_action_navigation_back).isEnabled(), menu.findItem(R.id.sm_action_navigation_forward).isEnabled()};
        // Going back loads page.png, and the next onLoadResource flips the state: back disabled,
        // forward enabled.
        shadowOf(view).clickMenuItem(R.id.sm_action_navigation_back);
        client.onLoadResource(view.webView, platform.url() + "/media/page.png");
        boolean[] afterBack = {menu.findItem(R.id.sm_action_navigation_back).isEnabled(), menu.findItem(R.id.sm_action_navigation_forward).isEnabled()};
        // false lets the web view load the page itself; true, for the shop link, stops it, starts
        // the deeplink and finishes the activity.
        boolean resumed = client.shouldOverrideUrlLoading(view.webView, request(platform.url() + "/media/other.png"));
        boolean stopped = client.shouldOverrideUrlLoading(view.webView, request("shop://offers"));

        assertEquals(platform.url() + "/media/page.png", shadowOf(view.webView).getLastLoadedUrl());
        assertTrue(menu.findItem(R.id.sm_action_navigation_back).isVisible());
        assertArrayEquals(new boolean[]{true, false}, afterLoad);
        assertArrayEquals(new boolean[]{false, true}, afterBack);
        assertFalse(resumed);
        assertTrue(stopped);
        assertEquals(2, asked.size());
        assertEquals("shop://offers", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(view.isFinishing());
        // A deeplink that no app can open still stops the navigation.
        shadowOf(app).checkActivities(true);
        SMViewActivity other = Robolectric.buildActivity(SMViewActivity.class,
                new Intent(app, SMViewActivity.class).putExtra("Notification", cached("iam-url-1"))).setup().get();
        assertTrue(shadowOf(other.webView).getWebViewClient().shouldOverrideUrlLoading(other.webView, request("shop://unknown")));
        assertTrue(other.isFinishing());
        // A button of type 13 with the same unresolvable deeplink still reports its click as b1.
        SMInAppMessage deeplink = new SMInAppMessage("{\"id\":\"m1\",\"type\":0,\"btn\":[" + PushTest.button("b1", "Open", 13, "shop://unknown") + "]}");
        new ButtonFactory().onButtonClick(other, deeplink.getButtons()[0], deeplink);
        awaitPlatform("button=b1");
    }

    /**
     * A main-frame GET request with a user gesture, no redirect and no headers, for calling
     * shouldOverrideUrlLoading directly.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    @Test
    public void theMapActivityGetsTheMarkersOfTheMessageAndMovesTheCameraToThemOnceLoaded() throws Exception {
        startWithMessages();
        SMInAppMessage map = cached("iam-map-1");

        SMMapActivity activity = Robolectric.buildActivity(SMMapActivity.class,
                new Intent(app, SMMapActivity.class).putExtra("Notification", map)).setup().get();

        // The two markers come from the message itself, the first titled Brussels.
        assertEquals(2, activity.inAppMessage.mapMarkers.length);
        assertEquals("Brussels", activity.inAppMessage.mapMarkers[0].getTitle());
        assertNotNull(activity.getMapFragment());

        // Google's map renderer is absent here: the map and the camera factory get delegates that
        // record what they are handed.
        Map<String, List<Object[]>> calls = new HashMap<>();
        CameraUpdateFactory.zza(recorder(ICameraUpdateFactoryDelegate.class, calls));
        // onMapReady adds both markers at once, but the camera does not move until the map reports
        // it has loaded.
        activity.onMapReady(new GoogleMap(recorder(IGoogleMapDelegate.class, calls)));
        assertEquals(2, calls.get("addMarker").size());
        assertFalse(calls.containsKey("moveCamera"));

        ((zzal) calls.get("setOnMapLoadedCallback").get(0)[0]).onMapLoaded();
        // The recording camera factory wraps its first argument, so unwrapping the moveCamera
        // argument gives back the bounds built from the markers.
        LatLngBounds bounds = (LatLngBounds) ObjectWrapper.unwrap((IObjectWrapper) calls.get("moveCamera").get(0)[0]);
        // Both marker positions fall within the bounds.
        assertTrue(bounds.contains(new LatLng(50.8466, 4.3528)));
        assertTrue(bounds.contains(new LatLng(51.2194, 4.4025)));

        // With no markers there are no bounds to build: the camera stays where the map opens.
        calls.clear();
        activity.inAppMessage.mapMarkers = new SMMapMarker[0];
        activity.onMapReady(new GoogleMap(recorder(IGoogleMapDelegate.class, calls)));
        // With no markers, no map-loaded callback is registered, so moveCamera is never reached.
        assertFalse(calls.containsKey("setOnMapLoadedCallback"));
    }

    /** Records each call's arguments under its method name. */
    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> type, Map<String, List<Object[]>> calls) {
        // One proxy per interface, all writing into the same map. A method returning
        // IObjectWrapper wraps its first argument, one returning UI settings gets another
        // recorder, and every other method returns null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.computeIfAbsent(method.getName(), name -> new ArrayList<>()).add(args);
            if (method.getReturnType() == IObjectWrapper.class) return ObjectWrapper.wrap(args[0]);
            if (method.getReturnType() == IUiSettingsDelegate.class) return recorder(IUiSettingsDelegate.class, calls);
            return null;
        });
    }
}
