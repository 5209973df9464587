/*
 * Drives the example app end to end under Robolectric against a live platform. It builds the
 * activity, then waits until the device is registered, In-App contents and messages arrive and
 * cards appear, printing each. It then posts a notification from a hand-made push intent,
 * dispatches a web view loading event and runs a scale-in transition on a new view, printing its
 * scale before and after. Every wait goes through waitFor, which pumps the main looper so that
 * work posted to the main thread can run.
 */
package com.melvarel.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.UIManagerModule;
import com.melvarel.sdk.SMContentType;
import com.melvarel.sdk.SMInAppContent;
import com.melvarel.sdk.SMInAppMessage;
import com.melvarel.sdk.SMManager;
import com.reactnativecommunity.webview.event.LoadingFinishEvent;
import com.swmansion.reanimated.transition.TransitionDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the device and the React Native host: runs the example app under Robolectric against the
 * platform given by -Dmelvarel.url, and prints what it gets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRunner {

    /**
     * Checks the condition every 20 ms for up to 15 seconds, idling the main looper between tries
     * so that callbacks posted to the main thread can update what the condition reads. On timeout
     * it fails with an AssertionError that names what was missing and the platform URL.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("No " + what + " from the platform at " + System.getProperty("melvarel.url"));
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The notification permission is granted before the activity is built, and so before the
        // push is displayed further down.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SMManager sdk = SMManager.getInstance();
        // setup() drives the activity through onCreate, so enabling In-App messages, adding the
        // content fragment and sending the opened event all happen on this line.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        // The wait ends once getDeviceId returns a non-empty string, which is what the next print
        // shows.
        waitFor("device id", () -> !sdk.getDeviceId().isEmpty());
        System.out.println("Device registered: " + sdk.getDeviceId());

        // Only the HTML list of "news" is awaited; the loop then prints every content type of both
        // categories, where -1 asks for all contents with no limit.
        waitFor("in-app contents", () -> !sdk.getInAppContents("news", SMContentType.Html, -1).isEmpty());
        for (String category : List.of("news", "offers")) {
            for (SMContentType type : SMContentType.values()) {
                for (SMInAppContent content : sdk.getInAppContents(category, type, -1)) {
                    System.out.println("In-app content [" + category + ", " + type + "] " + content.getTitle());
                }
            }
        }
        // The recycler view comes from the SDK fragment the activity added; each child is a card
        // holding an HTML title view.
        RecyclerView cards = activity.findViewById(com.melvarel.sdk.R.id.sm_inappcontent_recycler_view);
        waitFor("cards on screen", () -> cards.getChildCount() > 0);
        for (int i = 0; i < cards.getChildCount(); i++) {
            TextView title = cards.getChildAt(i).findViewById(com.melvarel.sdk.R.id.sm_iac_html_title);
            System.out.println("Card shown: " + title.getText());
        }

        List<SMInAppMessage> messages = new ArrayList<>();
        // getInAppMessages answers through a callback, so each poll asks again and replaces the
        // whole list; the condition reads whatever the latest callback has written, which may come
        // from an earlier poll.
        waitFor("in-app messages", () -> {
            sdk.getInAppMessages(received -> {
                messages.clear();
                messages.addAll(received);
            });
            return !messages.isEmpty();
        });
        for (SMInAppMessage message : messages) {
            System.out.println("In-app message [" + message.getType() + "] " + message.getTitle());
        }

        // The extras mimic a push payload: an alert title and body, a message id and one button.
        // The lookup below finds the notification by that id as its tag, with 0 as its id.
        Intent push = new Intent();
        push.putExtra("aps", "{\"alert\":{\"title\":\"Weekend sale\",\"body\":\"Everything at half price\"}}");
        push.putExtra("sm", "{\"id\":\"example-push-1\",\"type\":0}");
        push.putExtra("btn", "[{\"id\":\"shop\",\"label\":\"Shop now\",\"action\":4,\"value\":\"https://example.org/sale\"}]");
        sdk.displayNotification(app, push);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", () -> shadowOf(notifications).getNotification("example-push-1", 0) != null);
        Notification notification = shadowOf(notifications).getNotification("example-push-1", 0);
        System.out.println("Notification posted: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getString(Notification.EXTRA_TEXT) + " / button " + notification.actions[0].title);

        // The loading event for view tag 7 is dispatched to a lambda that only prints the tag, the
        // event name and the data.
        new LoadingFinishEvent(7, new WritableMap(Map.of("url", "https://example.org/", "loading", false)))
                .dispatch((tag, name, data) -> System.out.println("Web view event for view " + tag + ": " + name + " " + data));

        // A new layout replaces the screen: a root holding a 200 by 200 group whose id 21 is the
        // one the transition is started on.
        FrameLayout root = new FrameLayout(activity);
        FrameLayout group = new FrameLayout(activity);
        group.setId(21);
        root.addView(group, new FrameLayout.LayoutParams(200, 200));
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();
        UIManagerModule uiManager = new UIManagerModule(root);
        new TransitionDispatcher(uiManager).beginTransitions(21, new ReadableMap(Map.of("transitions",
                List.of(Map.of("type", "in", "animation", "scale", "durationMs", 300)))));
        // The box is added only after the batch completes, and the pre-draw pass is then
        // dispatched by hand, because nothing here draws the view tree on its own.
        uiManager.onBatchComplete();
        View box = new View(activity);
        group.addView(box, new FrameLayout.LayoutParams(50, 50));
        root.getViewTreeObserver().dispatchOnPreDraw();
        System.out.println("Transition scale-in: scale " + box.getScaleX() + " at the start");
        // Advancing the main looper by one second goes past the 300 ms duration, so the second
        // print shows the scale once the animation has ended.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("Transition scale-in: scale " + box.getScaleX() + " at the end");
    }
}
