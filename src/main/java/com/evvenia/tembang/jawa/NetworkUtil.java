/*
 * Static helper that reports whether an active network is connected, using a context that must
 * first be set with setContext.
 */
package com.evvenia.tembang.jawa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state helper
 */

public class NetworkUtil
{
    // application context to reach the connectivity service
    private static Context context;

    /**
     * Set the application context
     * @param appContext Context Application context
     */
    public static void setContext(Context appContext)
    {
        context = appContext;
    }

    /**
     * Is a network connected
     * @return boolean
     */
    public static boolean isOnline()
    {
        // The answer is offline before setContext is called, and also whenever there is no
        // connectivity service or no active network.
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(
            Context.CONNECTIVITY_SERVICE
        );
        NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }
}
