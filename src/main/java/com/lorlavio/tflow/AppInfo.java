package com.lorlavio.tflow;

import android.content.Context;
import android.content.res.TypedArray;

/** The app's name and accent colour as the screens use them. */
public final class AppInfo
{
    private AppInfo()
    {
    }

    /** The theme's accent colour. */
    public static int getAccentColor(Context context)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] {R.attr.colorAccent});
        try
        {
            return a.getColor(0, 0);
        }
        finally
        {
            a.recycle();
        }
    }

    /** The app's name, as text in the given accent colour's screen. */
    public static String getAppName(Context context, int accentColor)
    {
        return context.getString(R.string.app_name);
    }
}
