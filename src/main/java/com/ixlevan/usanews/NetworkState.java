package com.ixlevan.usanews;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.  The AudioCacheService hands over its
 * application context in onCreate.
 */
public class NetworkState
{
    private static Context appContext;

    static void init(Context context)
    {
        appContext = context.getApplicationContext();
    }

    public static boolean isConnected()
    {
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
