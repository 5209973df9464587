/*
 * Reads the device facts the SDK reports, such as the API level, push service availability,
 * network state, locale, app version and time zone, and turns button actions into Android intents.
 * Each action method builds an intent and passes it to startActivity, which adds the new-task flag
 * and logs an ActivityNotFoundException instead of letting it escape.
 */
package com.melvarel.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.util.TimeZone;

/**
 * What the SDK reads of the device, and the actions of the buttons, each started as an Android
 * intent.
 */
class DeviceManager {

    int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns the same platform API level as getApiLevel.
     */
    int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    boolean areNotificationsAllowed(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * True only when an active network exists and reports itself connected; with no active network
     * the info is null, so the result is false.
     */
    boolean canSendRequests(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Each push service is probed separately, and an exception from either probe is only logged
     * and leaves that service as false. Push counts as supported when either Google Play Services
     * or Huawei Mobile Services answers SUCCESS.
     */
    boolean supportsPush(Context context) {
        boolean google = false;
        try {
            google = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            SMLog.d("SM_SDK", "Google Play Services not available");
        }

        boolean huawei = false;
        try {
            huawei = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == com.huawei.hms.api.ConnectionResult.SUCCESS;
        } catch (Exception e) {
            SMLog.d("SM_SDK", "Huawei HMS not available");
        }

        return google || huawei;
    }

    String getLanguage(Context context) {
        // Reads the primary locale of the configuration; getCountry reads the same locale, so the
        // language and country always come from one locale.
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    String getCountry(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * Never null, since the infos sent to the platform are compared with equals.
     */
    String getAppVersion(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // The version name in the package info can be null, so it falls back to the empty
            // string, as the error case does.
            return versionName != null ? versionName : "";
        } catch (Exception e) {
            SMLog.e("SM_SDK", "The app version could not be read", e);
            return "";
        }
    }

    String getPlatformName() {
        return "Android";
    }

    String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    void openUrl(Context context, String url) {
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    void sendMail(Context context, String address) {
        startActivity(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
    }

    void callPhone(Context context, String number) {
        startActivity(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    void sendSms(Context context, String number) {
        startActivity(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number)));
    }

    void openAppStore(Context context, String packageName) {
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    void openExternalApp(Context context, String packageName) {
        startActivity(context, context.getPackageManager().getLaunchIntentForPackage(packageName));
    }

    void openPassbook(Context context, String url) {
        // Passbook links are opened like any other URL.
        openUrl(context, url);
    }

    /**
     * A new task, since the context may be the application's. An intent that no app can handle
     * is logged.
     */
    void startActivity(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            SMLog.e("SM_SDK", "No app can open " + intent.getData(), e);
        }
    }
}
