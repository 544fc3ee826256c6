package com.lorlavio.tflow;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's network, as the cache and downloads need it. */
public final class NetworkState
{
    private static Context context;

    private NetworkState()
    {
    }

    /** Called by AudioCacheService, the first part of the app to need the network state. */
    static void init(Context anyContext)
    {
        context = anyContext.getApplicationContext();
    }

    private static NetworkInfo active()
    {
        if (context == null)
            return null;
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    /** A network is connected. */
    public static boolean isConnected()
    {
        NetworkInfo info = active();
        return info != null && info.isConnected();
    }

    /** The connected network is Wi-Fi. */
    public static boolean isWifi()
    {
        NetworkInfo info = active();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
