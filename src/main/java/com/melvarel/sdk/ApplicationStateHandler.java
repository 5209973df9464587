/*
 * Tracks whether the app is in the foreground through Android activity lifecycle callbacks,
 * keeping a count of started activities and the most recently started one. When the count goes
 * from zero to one, it tells the in-app content and message managers that the app is in the
 * foreground. In API key mode it also retries stored events once more than two minutes have passed
 * since SMManager.timestamp. Each start can show a pending Google Play Services error dialog and
 * sets up Plot geolocation until that succeeds, while creation and resume ask Play Services to
 * become available. The four managers are created lazily on first use and kept for the handler's
 * lifetime.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.plotprojects.retail.android.Plot;

class ApplicationStateHandler implements Application.ActivityLifecycleCallbacks {
    private InAppContentManager inAppContentManager = null;
    private InAppMessageManager inAppMessageManager = null;
    private StorageManager storageManager = null;
    private WebServiceManager webServiceManager = null;

    /**
     * Count of activities started but not yet stopped. It is raised at the very end of
     * onActivityStarted and lowered in onActivityStopped, so zero means no activity of the app is
     * visible.
     */
    int activityCount;
    /**
     * Most recently started activity. It is cleared only when that same activity stops, so it can
     * be null between screens.
     */
    Activity currentActivity;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        checkGooglePlayServices(activity);
    }

    Activity getCurrentActivity() {
        return currentActivity;
    }

    GoogleApiAvailability getApiAvailability() {
        return GoogleApiAvailability.getInstance();
    }

    InAppContentManager getInAppContentManager() {
        if (inAppContentManager == null) {
            inAppContentManager = new InAppContentManager();
        }
        return inAppContentManager;
    }

    InAppMessageManager getInAppMessageManager() {
        if(inAppMessageManager == null) {
            inAppMessageManager = new InAppMessageManager();
        }
        return inAppMessageManager;
    }

    StorageManager getStorageManager() {
        if (storageManager == null) {
            storageManager = new StorageManager();
        }
        return storageManager;
    }

    WebServiceManager getWebServiceManager() {
        if (webServiceManager == null) {
            webServiceManager = new WebServiceManager();
        }
        return webServiceManager;
    }

    boolean hasNoActivities() {
        return activityCount == 0;
    }

    /**
     * A screen opened from a notification needs a back stack into the app while none of the app's
     * activities is started.
     */
    boolean shouldBuildBackStack() {
        return hasNoActivities();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        final Context applicationContext = activity.getApplicationContext();
        currentActivity = activity;

        // A nonzero error code is shown once as a Play Services error dialog and then reset to 0.
        // When MAIN_ACTIVITY is set and this activity is not one of it, the code is kept for a
        // later start.
        if (SMManager.googleServicesErrorCode != 0) {
            if (SMManager.MAIN_ACTIVITY == null || SMManager.MAIN_ACTIVITY.isInstance(activity)) {
                Dialog dialog = getApiAvailability().getErrorDialog(activity, SMManager.googleServicesErrorCode, 0);

                if (dialog != null) {
                    dialog.show();
                }

                SMManager.googleServicesErrorCode = 0;
            }
        }

        // Checked before the increment at the end of the method, so this block runs only on the
        // move from no started activities to one, that is on each return to the foreground.
        if (activityCount == 0) {
            getInAppContentManager().onAppForeground(activity);
            getInAppMessageManager().onAppForeground(activity);

            if (SMManager.apiKeyMode) {
                if (SMManager.initFlag) {
                    // 120000 ms is two minutes. A start 150000 ms after SMManager.timestamp clears
                    // initFlag and retries stored events; a start after 90000 ms does nothing and
                    // leaves initFlag set.
                    if (System.currentTimeMillis() - SMManager.timestamp > 120000) {
                        SMManager.initFlag = false;
                        getWebServiceManager().retryStoredEvents(applicationContext.getApplicationContext());
                    }
                }
            }
        }

        // Runs on every start until geolocationAvailable becomes true. A failure before that point
        // leaves it false, so the next activity start tries again.
        if (SMManager.configureGeolocation && !SMManager.geolocationAvailable) {
            try {
                String className = "com.plotprojects.retail.android.Plot";
                // Class.forName throws ClassNotFoundException when the Plot library is absent. The
                // first catch turns that into a warning instead of a crash.
                Class.forName(className);
                Plot.init(activity);

                // Calling getStorageManager here also creates the storageManager field, which the
                // following lines then use directly.
                String smUniqueId = getStorageManager().getPreference(applicationContext, "SMUniqueID");

                if (smUniqueId != null && !smUniqueId.equals("")) {
                    Plot.setStringSegmentationProperty("MelvarelId", smUniqueId);
                }

                SMManager.geolocationAvailable = true;

                String locationIsEnabled = storageManager.getPreference(applicationContext, "SMLocationEnabled");

                // An empty preference means no location state was recorded yet. The preference is
                // then saved as "1" and one SMEventSetInfo event is sent, but only if Plot reports
                // itself enabled.
                if (locationIsEnabled.equals("") && Plot.isEnabled()) {
                    storageManager.savePreference(applicationContext, "SMLocationEnabled", "1");

                    SMEventSetInfo eventSetInfo = new SMEventSetInfo();
                    getWebServiceManager().sendEvent(applicationContext, eventSetInfo);
                }
            } catch (ClassNotFoundException ex) {
                SMLog.d("SM_SDK", "WARNING: The SDK tried to initialise the geolocation but it cannot find the necessary API. Are you missing a dependency to plot-android from PlotProjects? (cf. document 'Using the SDK')");
            } catch (Exception e) {
                SMLog.e("SM_SDK", "An error occurred when trying to initialize PlotProjects.", e);
            }
        }

        activityCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        checkGooglePlayServices(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        //not used
    }

    @Override
    public void onActivityStopped(Activity activity) {
        --activityCount;

        // The identity check keeps currentActivity when an older activity stops after a newer one
        // has already started, as happens during moves between screens.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        //not used
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        //not used
    }

    /**
     * Skipped entirely when SMManager.huaweiWithoutGms is set. Otherwise the main activity, or any
     * activity when MAIN_ACTIVITY is null, asks Play Services to become available. A cancelled or
     * failed task is only logged.
     */
    void checkGooglePlayServices(Activity activity) {
        if (!SMManager.huaweiWithoutGms) {
            if (SMManager.MAIN_ACTIVITY == null || SMManager.MAIN_ACTIVITY.isInstance(activity)) {
                Task<Void> task = getApiAvailability().makeGooglePlayServicesAvailable(activity);

                task.addOnCanceledListener(() -> SMLog.d("SM_SDK", "Google Play Services problem resolution dialog was cancelled"));
                task.addOnFailureListener(e -> SMLog.d("SM_SDK", "Google Play Services problem resolution failed"));
            }
        }
    }
}
