/*
 * Answers connectivity questions through the ConnectivityManager of a context stored once by init.
 * Each check reads the active network afresh. init must run before any check, or the stored
 * context is still null.
 */
package com.mivorio.dev245803.app307233;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is connected to a network. The services that ask hand it the
 * application context first (see init).
 */
public final class NetworkState {

    private static Context context;

    private NetworkState() {
    }

    static void init(Context context) {
        // Keeps the application context rather than the caller's, so the static field does not
        // hold on to a service or activity.
        NetworkState.context = context.getApplicationContext();
    }

    /**
     * @return true if a Wi-Fi connection is up
     */
    public static boolean isWifi() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as not Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * @return true if a network connection is up
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Downloads may start by themselves (e.g. queued ones) only on a connection that is up and
     * not metered, such as Wi-Fi.
     * @return true if such a connection is up
     */
    public static boolean isAutoDownloadEnabled() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The metered test applies to the active network. An unmetered mobile connection passes,
        // and a metered Wi-Fi connection does not.
        return isAvailable() && !manager.isActiveNetworkMetered();
    }
}
