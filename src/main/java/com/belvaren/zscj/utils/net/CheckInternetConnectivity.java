/*
 * Reports whether the device has an active network that is currently connected, using the
 * application context so callers need no Context of their own.
 */
package com.belvaren.zscj.utils.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belvaren.zscj.constants.TheApplication;

/**
 * 网络是否可用
 */
public class CheckInternetConnectivity {

    public static boolean isEnable() {
        ConnectivityManager cm = (ConnectivityManager) TheApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // If there is no connectivity service or no active network, the result is false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
