/*
 * Answers questions about the active network as ConnectivityManager reports it. Every check goes
 * through activeNetwork. The 2G, 3G and 4G checks also go through mobileSubtype, which yields
 * NETWORK_TYPE_UNKNOWN unless the active network is a connected mobile one. So on Wi-Fi isWifi is
 * true while all three generation checks are false. A missing service, no active network or a
 * network not yet connected makes every method return false.
 */
package com.privavel.traffic.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network state from ConnectivityManager's active network: its type, and for mobile networks its
 * subtype grouped into 2G, 3G and 4G.
 */
public class NetStatusUtil {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null when the system has no connectivity service, which every caller treats like having
        // no network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * A subtype in none of the three lists, NETWORK_TYPE_UNKNOWN among them, makes is2G, is3G and
     * is4G all false.
     */
    public static boolean is2G(Context context) {
        switch (mobileSubtype(context)) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return true;
            default:
                return false;
        }
    }

    public static boolean is3G(Context context) {
        switch (mobileSubtype(context)) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return true;
            default:
                return false;
        }
    }

    public static boolean is4G(Context context) {
        int subtype = mobileSubtype(context);
        // IWLAN counts as 4G here alongside LTE.
        return subtype == TelephonyManager.NETWORK_TYPE_LTE || subtype == TelephonyManager.NETWORK_TYPE_IWLAN;
    }

    /**
     * The subtype of a connected mobile network, else NETWORK_TYPE_UNKNOWN.
     */
    private static int mobileSubtype(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A mobile network that is only connecting still gives UNKNOWN, as does any non-mobile
        // type.
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        return info.getSubtype();
    }
}
