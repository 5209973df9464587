/*
 * Sets up each SDK test: a local platform server started from a data file, the Robolectric
 * application with the notification permission granted, and the SMManager singleton reset to its
 * first-loaded field values. Subclasses drive the SDK through `sdk` and then block in await, which
 * polls a condition while running the main looper, until the SDK's background work has reached the
 * platform. Progress is checked by matching substrings in the request log that the platform keeps,
 * through awaitPlatform and countPlatform. The server is started before and stopped after every
 * test, so no log lines carry over between tests.
 */
package com.melvarel.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import platform.PlatformServer;

/**
 * Runs the SDK against the stand-in platform started for each test, from a fresh SDK state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlatformTest {

    /**
     * Value that each non-final SMManager field gets back on reset, keyed by field and recorded
     * the first time that field is seen. Static and primitive fields keep the value read then;
     * instance object fields are recorded as null.
     */
    private static final Map<Field, Object> PRISTINE = new HashMap<>();

    PlatformServer platform;
    Application app;
    SMManager sdk = SMManager.getInstance();

    @Before
    public void startPlatform() throws Exception {
        platform = PlatformServer.start(0, Paths.get("stubs/platform/data.json"));
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Runs after the server and app are ready, so the test body only ever sees a freshly reset
        // singleton.
        resetSdk();
    }

    @After
    public void stopPlatform() {
        platform.stop();
    }

    /**
     * The SDK is a singleton with static settings: each test starts from the values it had when
     * first loaded.
     */
    void resetSdk() throws Exception {
        for (Field field : SMManager.class.getDeclaredFields()) {
            boolean isStatic = Modifier.isStatic(field.getModifiers());
            // Final fields cannot be set through reflection, so they are left as they are.
            if (Modifier.isFinal(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            // A static field is read and written with a null owner; an instance field goes through
            // the shared singleton held in `sdk`.
            Object owner = isStatic ? null : sdk;
            if (!PRISTINE.containsKey(field)) {
                // An instance object field is recorded as null rather than its current value, so
                // it does not keep an object left over from an earlier test.
                PRISTINE.put(field, isStatic || field.getType().isPrimitive() ? field.get(owner) : null);
            }
            field.set(owner, PRISTINE.get(field));
        }
        // Replaced after the loop because the loop has just set this object field to null.
        sdk.observerManager = new SMObserverManager();
        // Set after the restore so that it replaces whatever value was recorded for this flag.
        SMManager.DEBUG = true;
    }

    SMSettings settings(boolean apiKeyMode) {
        SMSettings settings = new SMSettings();
        // The trailing slash is appended to the server's url, so request paths are resolved under
        // it.
        settings.WebServiceUrl = platform.url() + "/";
        settings.ClientId = "demo-client";
        // Only one credential is set: the API key in apiKeyMode, otherwise the private key, so
        // each mode is tested on its own.
        if (apiKeyMode) {
            settings.apiKey = "demo-api-key";
        } else {
            settings.PrivateKey = "demo-private-key";
        }
        return settings;
    }

    /**
     * Starts the SDK and waits until the device is registered.
     */
    void startSdk(SMSettings settings) {
        sdk.start(settings, app);
        // Registration is taken as finished once the device id is non-empty.
        await(() -> !sdk.getDeviceId().isEmpty());
    }

    /**
     * Lets the background requests and the main looper work until the condition holds.
     */
    void await(BooleanSupplier condition) {
        // Ten-second deadline. The condition is polled about every 10 ms, and each round runs the
        // main looper so that callbacks posted by background threads get processed.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The platform's request log goes into the failure message, which shows how far
                // the SDK got before the timeout.
                fail("Timed out; the platform saw " + platform.lines());
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more pass once the condition holds, so main-thread work posted in the same round as
        // the change also runs before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Starts the SDK again as a new process of the app would, once the cache file reads back.
     */
    void restart(SMSettings settings, String cacheFile) throws Exception {
        // Waits at least 200 ms before polling for the cache file.
        Thread.sleep(200);
        await(() -> {
            try {
                return StorageManager.readStoredObject(app, cacheFile) != null;
            } catch (Exception e) {
                // A read that throws counts as the file not being readable yet, and polling goes
                // on.
                return false;
            }
        });
        // The SDK is reset only once its cache can be read back, so the new start sees the saved
        // state the way a new process would.
        resetSdk();
        startSdk(settings);
    }

    /**
     * The dialog that the SDK shows a message in.
     */
    DialogFragment dialogOf(FragmentActivity activity) {
        // Runs transactions that were committed but are still pending, so a dialog that was just
        // shown, or just dismissed, is reflected in the lookup.
        activity.getSupportFragmentManager().executePendingTransactions();
        // Returns null when no fragment has the tag "dialog".
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /**
     * Collects the extra of the local broadcasts of the action.
     */
    List<Serializable> broadcasts(String action, String extra) {
        // The list is filled as broadcasts arrive, so callers read it after awaiting; an intent
        // without the extra adds a null entry.
        List<Serializable> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getSerializableExtra(extra));
            }
        }, new IntentFilter(action));
        return received;
    }

    FragmentActivity activity() {
        // setup() takes the activity through create, start and resume, so it is the resumed,
        // visible activity.
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    void awaitPlatform(String part) {
        await(() -> countPlatform(part) > 0);
    }

    long countPlatform(String part) {
        // Substring match over every logged line: "button=mail" counts each line containing it,
        // whatever the action.
        return platform.lines().stream().filter(line -> line.contains(part)).count();
    }
}
