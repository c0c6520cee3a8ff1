/*
 * Static helpers that describe the device to the app's servers. One builds the user-agent string
 * that the web views and HTTP requests send, and the other ranks the active connection on a scale
 * from 0 to 4.
 */
package com.dralevik.xdd_10.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import com.dralevik.xdd_10.R;

public class GetVersion {

    /**
     * The user agent the app sends: the WebView default agent, then the app's name and versionName.
     */
    public static String getVersion(Context context) {
        String versionName = "";
        // If the package lookup throws, versionName stays empty, and the agent still ends with the
        // app name followed by a slash with nothing after it.
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return WebSettings.getDefaultUserAgent(context) + " " + context.getString(R.string.app_name) + "/" + versionName;
    }

    /**
     * 0 with no connected network, 4 on WiFi or LTE, 2 on GPRS/EDGE/CDMA/1xRTT/IDEN, 3 on any other mobile network.
     */
    public static int getNetWorkType(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // WiFi is tested before the subtype switch, so only mobile connections are ranked by
        // subtype; UMTS, for example, falls to the default and yields 3.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 4;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 4;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            default:
                return 3;
        }
    }
}
