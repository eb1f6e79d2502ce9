/*
 * Answers whether the device has an active, connected network, using the application context set
 * once by init. Before init it always answers false.
 */
package com.altero.mcbruninhofullsongalbum;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has an active, connected network. The application context is handed
 * in once by {@link AlbumApplication} when the process starts.
 */
public final class ConnectivityChecker {
    private static Context appContext;

    private ConnectivityChecker() {
    }

    static void init(Context context) {
        // The application context is kept rather than the one passed in, so no activity or service
        // is held by the static field.
        appContext = context.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        if (appContext == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
