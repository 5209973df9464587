/*
 * Checks runtime permissions and, when some are missing, either asks directly or first shows an
 * explanatory snackbar whose OK button asks. checkPermissions ties these steps together and
 * returns true only when every permission is already granted. The answer to a request arrives
 * later, in the activity's permission result callback.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

import androidx.core.content.ContextCompat;

class PermissionManager {

    /**
     * Returns true without checking when the app targets API 22 or lower, since runtime
     * permissions apply only above that level. It also returns true when the package lookup fails
     * and the target stays 0. Otherwise every permission must be granted, and an empty array gives
     * true.
     */
    boolean hasPermissions(Context context, String[] permissions) {
        boolean grantedPermissions = true;
        PackageManager pm = context.getPackageManager();

        int targetSdkVersion = 0;
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            targetSdkVersion = appInfo.targetSdkVersion;
        } catch (Exception e) {
            SMLog.e("SM_SDK", "The app package was not found...", e);
            targetSdkVersion = 0;
        }

        if (targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
            for (String permission : permissions) {
                // Short-circuits after the first denied permission, so later ones are not queried.
                grantedPermissions = grantedPermissions && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            }
        }
        return grantedPermissions;
    }

    boolean shouldShowRationale(Activity activity, String permission) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            return true;
        } else {
            return false;
        }
    }

    void showRationaleSnackbar(final Activity activity, View view, int stringId, final String[] permissions, final int requestCode) {
        final Snackbar snackbar = Snackbar.make(view, stringId, Snackbar.LENGTH_INDEFINITE);
        // The snackbar stays until the user taps OK, which then issues the same request.
        snackbar.setAction("OK", v -> requestPermissions(activity, permissions, requestCode));
        snackbar.show();
    }

    void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Returns false whenever any permission is missing, even though a request or snackbar is now
     * pending. The snackbar is chosen if any one permission needs a rationale, for example when
     * one of two permissions was denied earlier.
     */
    boolean checkPermissions(Activity activity, View view, int stringId, String[] permissions, int requestCode) {
        boolean permissionGranted = hasPermissions(activity, permissions);
        if (permissionGranted) {
            return true;
        }

        boolean showRationale = false;
        for (String permission : permissions) {
            showRationale = showRationale || shouldShowRationale(activity, permission);
        }

        if (showRationale) {
                showRationaleSnackbar(activity, view, stringId, permissions, requestCode);
        } else {
            requestPermissions(activity, permissions, requestCode);
        }

        return false;
    }
}
