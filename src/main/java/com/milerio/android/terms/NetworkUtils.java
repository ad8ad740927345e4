package com.milerio.android.terms;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network-related utilities
 */
public class NetworkUtils {

    /**
     * @param ctx
     *            the {@link Context application context}
     * @return {@code true} if the device is connected via WiFi or mobile network
     */
    public static boolean isNetworkAvailable(Context ctx) {

        // Get connectivity manager
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getAllNetworkInfo is deprecated; the loop below matches connections by type name only.
        NetworkInfo[] networks = manager.getAllNetworkInfo();

        boolean hasWiFi = false;
        boolean hasMobile = false;
        // Only connected WIFI or MOBILE networks count. Ethernet, VPN or Bluetooth connections
        // report false.
        for (NetworkInfo ni : networks) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    hasWiFi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    hasMobile = true;
        }
        return hasWiFi || hasMobile;
    }
}
