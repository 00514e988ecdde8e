/*
 * Static helpers that check for null or blank values and read the active network's state from the
 * ConnectivityManager.
 */
package com.renvolia.framework.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

public class Utils {

    public static boolean isEmpty(String s) {
        // Trimming makes whitespace-only text, such as three spaces, count as empty.
        return s == null || s.trim().length() == 0;
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * True on a connected WiFi or Ethernet network, where the high quality streams are used.
     */
    public static boolean isNetworkWiFiOrLan(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Mobile data and any other connected type give false, as does having no active network.
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no active network, so both network
        // checks then return false.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
