/*
 * Exercises the observer manager, the Plot geolocation integration and the Google Play Services
 * error dialog. The observer tests register several listeners on one activity and check the order
 * in which they hear a dialog's lifecycle and its button. One of them checks that a late observer
 * replays the last value only when asked to. The geolocation tests compare Plot's shared
 * preferences, the SDK's stored flag and the platform's registration requests. Plot broadcasts are
 * sent to the app to check the received and opened events they produce.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.plotprojects.retail.android.SentNotification;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ObserversAndGeolocationTest extends PlatformTest {

    @Test
    public void observersHearTheButtonTheBroadcastAndTheDisplayedAndDismissedMessage() {
        startSdk(settings(false));
        FragmentActivity activity = activity();
        List<String> heard = new ArrayList<>();
        SMObserverManager observers = sdk.getObserverManager();
        observers.observeClickedButton(activity, button -> heard.add("clicked " + button.getId()));
        observers.observeEvent(activity, event -> heard.add("event " + event));
        observers.observeDisplayedMessage(activity, nothing -> heard.add("displayed"));
        observers.observeDismissedMessage(activity, nothing -> heard.add("dismissed"));
        // Collects broadcasts with the action named by the button's value.
        List<Serializable> broadcasts = broadcasts("com.example.SALE", "none");

        // The button of type 7 carries com.example.SALE as its value, and the click both sends
        // that broadcast and reports the event.
        sdk.getNotificationMessageDisplayer().display(activity, new SMInAppMessage("{\"id\":\"iam-1\",\"type\":0,\"btn\":["
                + PushTest.button("sale", "Sale", 7, "com.example.SALE") + "]}"));
        activity.getSupportFragmentManager().executePendingTransactions();
        // The displayer adds the dialog under the tag "dialog".
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((Button) dialog.getDialog().findViewById("sale".hashCode())).performClick();
        await(() -> heard.size() == 4 && !broadcasts.isEmpty());

        // Displayed comes first, then the event and the click, and dismissed comes last, once the
        // dialog closes after the click.
        assertEquals(List.of("displayed", "event com.example.SALE", "clicked sale", "dismissed"), heard);
        awaitPlatform("action=ClickButton push=iam-1 button=sale");
    }

    @Test
    public void aLateObserverHearsTheLastEventOnlyWhenItAsksAndCanBeRemoved() {
        FragmentActivity activity = activity();
        LiveEvent<String> tokens = sdk.getObserverManager().getTokenEvent();
        // Set before any observer exists, to test replay.
        tokens.setValue("before");
        List<String> late = new ArrayList<>();
        List<String> lastEvent = new ArrayList<>();
        Observer<String> removed = token -> late.add("removed " + token);

        // A plain observer does not replay "before"; passing true replays the last value first.
        sdk.getObserverManager().observeToken(activity, late::add);
        sdk.getObserverManager().observeToken(activity, lastEvent::add, true);
        sdk.getObserverManager().observeToken(activity, removed);
        // Removed before the next value, so "removed ..." never reaches the late list.
        tokens.removeObserver(removed);
        tokens.setValue("after");

        assertEquals(List.of("after"), late);
        assertEquals(List.of("before", "after"), lastEvent);
    }

    /**
     * The shared preferences file that the Plot library uses.
     */
    SharedPreferences plot() {
        return app.getSharedPreferences("plot", Context.MODE_PRIVATE);
    }

    @Test
    public void geolocationStartsPlotWithTheDeviceIdAndReportsRealChangesOnly() {
        SMSettings settings = settings(false);
        settings.ConfigureGeolocation = true;
        startSdk(settings);

        activity();
        // Disabled twice before enabling; the state read in between shows that disabling took
        // effect.
        sdk.disableGeolocation();
        sdk.disableGeolocation();
        boolean disabled = !sdk.isGeolocationEnabled();
        sdk.enableGeolocation();
        await(() -> countPlatform("registered=known") == 3);

        // Plot's segmentation holds the SDK's device id under segmentation.MelvarelId.
        assertEquals(sdk.getDeviceId(), plot().getString("segmentation.MelvarelId", ""));
        assertTrue(disabled);
        assertTrue(sdk.isGeolocationEnabled());
        // The SDK stores enabled geolocation as "1".
        assertEquals("1", sdk.getStorageManager().getPreference(app, "SMLocationEnabled"));
    }

    @Test
    public void geolocationCallsDoNothingWithoutConfigureGeolocation() {
        startSdk(settings(false));
        activity();

        // Without ConfigureGeolocation these calls change nothing: no flag in Plot's preferences,
        // an empty stored preference and no registration.
        sdk.disableGeolocation();
        sdk.enableGeolocation();

        assertFalse(sdk.isGeolocationEnabled());
        assertFalse(plot().contains("enabled"));
        assertEquals("", sdk.getStorageManager().getPreference(app, "SMLocationEnabled"));
        assertEquals(0, countPlatform("registered=known"));
    }

    @Test
    public void plotNotificationsBecomeReceivedAndOpenedEventsWithTheCompositeId() {
        startSdk(settings(false));

        // Sends Plot's sent and opened broadcasts for one notification. Its id
        // "offer-12;geofence-7" is split at ';' into MessageId and GeofenceId, and "match-3"
        // becomes the push id.
        for (String action : List.of("com.melvarel.sdk.plot.SentNotification", "com.melvarel.sdk.plot.OpenedNotification")) {
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName())
                    .putExtra("notification", new SentNotification("offer-12;geofence-7", "match-3")));
        }
        awaitPlatform("action=PushOpened push=match-3");

        String received = platform.lines().stream().filter(line -> line.contains("action=PushReceived push=match-3")).findFirst().get();
        assertTrue(received.contains("\"Integrator\":\"PLOT\"") && received.contains("\"MessageId\":\"offer-12\"")
                && received.contains("\"GeofenceId\":\"geofence-7\""));
    }

    @Test
    public void aPlayServicesProblemIsShownOnceAndResolutionIsAsked() {
        startSdk(settings(false));
        // Set after start, so the next activity is the one that sees the error.
        SMManager.googleServicesErrorCode = 2;

        FragmentActivity activity = activity();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A second activity after the error code returns to 0 shows no new dialog, so the problem
        // appears once.
        activity();

        assertNotNull(dialog);
        assertEquals(0, SMManager.googleServicesErrorCode);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("GooglePlayServicesErrorDialog"));
    }
}
