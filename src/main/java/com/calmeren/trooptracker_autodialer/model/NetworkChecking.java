/*
 * Reports as a string whether the active network is present and connected.
 */
package com.calmeren.trooptracker_autodialer.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Callers only test internet_checking(...).equals("connected").
 */
public class NetworkChecking {

    public String internet_checking(Context context) {
        try {
            // Any exception here, such as a missing network-state permission, is logged and falls
            // through to "not connected"; a null network, as in airplane mode, gives the same
            // result.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                return "connected";
            }
        } catch (Exception e) {
            debugMode.ourInstance.printInLog(context, "NetworkChecking Exception ", String.valueOf(e), "Warning");
        }
        return "not connected";
    }
}
