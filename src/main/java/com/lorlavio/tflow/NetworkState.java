package com.lorlavio.tflow;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** The device's network and the cache's storage, as the cache and downloads need them. */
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

    /** The cache's files, kept on external storage, can be read and written. */
    public static boolean canUseCache()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The connected network is Wi-Fi. */
    public static boolean isWifi()
    {
        NetworkInfo info = active();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
