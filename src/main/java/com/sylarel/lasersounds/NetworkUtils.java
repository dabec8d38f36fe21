/*
 * Answers whether the device is online, and whether over Wi-Fi, from the active network of a
 * stored application context. setContext must run first, which LaserSoundsApplication does at
 * start. Until then both checks return false.
 */
package com.sylarel.lasersounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online, as the ConnectivityManager of the application context, handed in
 * once at start, tells.
 */
public final class NetworkUtils {
    /**
     * Stays null until setContext runs; activeNetwork treats null as having no network.
     */
    private static Context appContext;

    private NetworkUtils() {
    }

    public static void setContext(Context context) {
        // Keeps the application context rather than the caller's, so this static field never holds
        // on to a screen.
        appContext = context.getApplicationContext();
    }

    /**
     * Returns null when there is no context, no ConnectivityManager or no active network, so
     * callers need only one null check.
     */
    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (appContext != null)
                ? (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return (manager != null) ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isAvailable() {
        NetworkInfo network = activeNetwork();
        return (network != null) && network.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo network = activeNetwork();
        return (network != null) && network.isConnected() && (network.getType() == ConnectivityManager.TYPE_WIFI);
    }
}
