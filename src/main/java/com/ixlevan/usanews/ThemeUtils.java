package com.ixlevan.usanews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from a style named by a theme attribute (R.attr.toolbar_theme).
 */
public class ThemeUtils {

    /**
     * The style resource the theme attribute points at, 0 when the theme does not set it.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The style's primary text colour; white (text on a dark toolbar) when neither the style nor
     * the theme has one.
     */
    public static int getPrimaryColor(Context context, int styleRes) {
        return getColor(context, styleRes, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The style's secondary text colour, or the fallback when neither the style nor the theme has
     * one.
     */
    public static int getAccentColor(Context context, int styleRes, int fallback) {
        return getColor(context, styleRes, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int styleRes, int attr, int fallback) {
        TypedArray array = context.obtainStyledAttributes(styleRes, new int[]{attr});
        int color = array.getColor(0, fallback);
        array.recycle();
        return color;
    }
}
