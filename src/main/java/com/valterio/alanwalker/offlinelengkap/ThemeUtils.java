/*
 * Static helpers that turn a context's theme attributes into resource ids or colours, and that
 * wrap a context in an extra theme. Each lookup obtains a one-entry TypedArray, reads index 0 and
 * recycles the array in a finally before returning.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id (e.g. a theme overlay) that the theme attribute points to, or 0 when the
     * theme does not set it.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        // The array has one attribute, so index 0 is that attribute; the finally recycles the
        // array even when the read throws.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The context with the given theme (overlay) applied on top of its own.
     */
    public static Context getThemedContext(Context context, int themeRes) {
        // A new wrapper is made on every call, with themeRes applied over the base context's
        // theme.
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour, which toolbar titles use.
     */
    public static int getPrimaryTextColor(Context context) {
        // Falls back to white when the theme does not resolve textColorPrimary.
        return getAttrColor(context, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The theme's secondary text colour, or defaultColor when the theme has none.
     */
    public static int getSecondaryTextColor(Context context, int defaultColor) {
        return getAttrColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    /**
     * The colour of a theme attribute such as colorPrimary, or 0 when the theme does not set it.
     */
    public static int getAttrColor(Context context, int attr) {
        // A 0 result is also fully transparent black, so callers cannot tell an unset attribute
        // from a transparent colour.
        return getAttrColor(context, attr, 0);
    }

    private static int getAttrColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            // When the attribute is a colour state list, getColor returns that list's default
            // colour.
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
