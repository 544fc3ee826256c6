package com.lorlavio.tflow;

import android.content.Context;

/** The app's name as the screens show it. */
public final class AppInfo
{
    private AppInfo()
    {
    }

    /** The index of the app's name among its names; there is one. */
    public static int getDefaultIndex(Context context)
    {
        return 0;
    }

    public static String getName(Context context, int index)
    {
        return context.getResources().getStringArray(R.array.app_names)[index];
    }
}
