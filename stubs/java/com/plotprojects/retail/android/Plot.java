// Stand-in for the Plot geofencing library (not served): it keeps its state, enabled or not and the
// segmentation properties, in the app's shared preferences "plot", as the library keeps it across
// restarts. It starts enabled. Geofencing itself is a device service and is not rebuilt.
package com.plotprojects.retail.android;

import android.content.Context;
import android.content.SharedPreferences;

public class Plot {

    private static SharedPreferences state;

    public static void init(Context context) {
        state = context.getApplicationContext().getSharedPreferences("plot", Context.MODE_PRIVATE);
    }

    public static boolean isEnabled() {
        return state().getBoolean("enabled", true);
    }

    public static void enable() {
        state().edit().putBoolean("enabled", true).apply();
    }

    public static void disable() {
        state().edit().putBoolean("enabled", false).apply();
    }

    public static void setStringSegmentationProperty(String property, String value) {
        state().edit().putString("segmentation." + property, value).apply();
    }

    private static SharedPreferences state() {
        if (state == null) {
            throw new IllegalStateException("Plot is not initialised");
        }
        return state;
    }
}
