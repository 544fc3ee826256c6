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
    public static boolean isAvailable()
    {
        NetworkInfo info = active();
        return info != null && info.isConnected();
    }

    /** Downloaded files can be used: the storage that holds them is mounted. */
    public static boolean canUseCache()
    {
        return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
    }

    /** Downloads can run now. */
    public static boolean canDownload()
    {
        return isAvailable();
    }
}
