/*
 * Resolves one attribute from a style resource by obtaining a one-entry TypedArray, reading index
 * 0 with the requested conversion, and recycling the array before returning. If the style does not
 * define the attribute, the default comes back.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads one attribute of a style resource.
 */
class StyleHelper {

    /**
     * Same result as getDimensionPixelSize, which rounds the dimension to whole pixels.
     */
    int getAttributeValue(Context context, int attribute, int styleRes, int defaultValue) {
        return getDimensionPixelSize(context, attribute, styleRes, defaultValue);
    }

    int getDimensionPixelSize(Context context, int attribute, int styleRes, int defaultValue) {
        TypedArray values = context.obtainStyledAttributes(styleRes, new int[]{attribute});
        int value = values.getDimensionPixelSize(0, defaultValue);
        values.recycle();
        return value;
    }

    /**
     * Unlike the pixel-size read, this also accepts match_parent and wrap_content, returned as
     * their negative layout constants.
     */
    int getLayoutDimension(Context context, int attribute, int styleRes, int defaultValue) {
        TypedArray values = context.obtainStyledAttributes(styleRes, new int[]{attribute});
        int value = values.getLayoutDimension(0, defaultValue);
        values.recycle();
        return value;
    }
}
