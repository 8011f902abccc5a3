package com.talmebex.music.smratdev;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state, read through the application context that AndromoActivity sets.
 */
final class NetworkUtils {

    private static Context appContext;

    private NetworkUtils() {
    }

    static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Null before a context is set or when there is no active network.
     */
    private static NetworkInfo getActiveNetworkInfo() {
        if (appContext == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }
}
