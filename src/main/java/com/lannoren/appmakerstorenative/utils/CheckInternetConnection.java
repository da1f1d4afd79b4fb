/*
 * Reports whether a network is active and connected, using ConnectivityManager. A null context or
 * a missing service gives false.
 */
package com.lannoren.appmakerstorenative.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class CheckInternetConnection {

    private CheckInternetConnection() {
    }

    public static boolean isConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        // The network must be connected, not just connecting, and this does not test that the
        // internet is reachable.
        return network != null && network.isConnected();
    }
}
