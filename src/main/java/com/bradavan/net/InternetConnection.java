/*
 * Reports whether the device has a connected active network, using the system ConnectivityManager.
 */
package com.bradavan.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetConnection {

    /**
     * True when the active network is connected.
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active network, the result is false instead of an exception.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
