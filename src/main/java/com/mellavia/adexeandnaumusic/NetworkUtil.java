package com.mellavia.adexeandnaumusic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks Android whether the device is online. MusicApplication gives it the context at start.
 */
public final class NetworkUtil {
    private static Context context;

    private NetworkUtil() {
    }

    static void setContext(Context context) {
        NetworkUtil.context = context;
    }

    /**
     * True when the active network is connected.
     */
    static boolean isAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
}
