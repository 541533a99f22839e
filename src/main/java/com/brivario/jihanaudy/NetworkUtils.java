/*
 * Reports whether the device has a connected active network, using the application's context so
 * callers need no Context of their own.
 */
package com.brivario.jihanaudy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * Whether the active network is connected, asked through the application's context.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AudioApplication.getContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }
}
