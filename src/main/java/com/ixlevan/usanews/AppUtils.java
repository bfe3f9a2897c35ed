package com.ixlevan.usanews;

import android.content.Context;

/**
 * The app's name, for the share text when nothing is playing.
 */
public class AppUtils {

    /**
     * The string resource of the app's label.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
