package com.lorlavio.tflow;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads the screens' colours from the current theme and from theme overlays it names. */
public final class AttrResolver
{
    private AttrResolver()
    {
    }

    /** The resource a theme attribute names (a style, say), or 0. */
    public static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A theme built from a style resource. */
    public static Resources.Theme obtainTheme(Context context, int themeId)
    {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        return theme;
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Resources.Theme theme)
    {
        return color(theme, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /** The theme's secondary text colour, or fallback. */
    public static int getSecondaryTextColor(Resources.Theme theme, int fallback)
    {
        return color(theme, android.R.attr.textColorSecondary, fallback);
    }

    /** A colour attribute of the context's theme. */
    public static int resolveColor(Context context, int attr)
    {
        return color(context.getTheme(), attr, 0);
    }

    private static int color(Resources.Theme theme, int attr, int fallback)
    {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        try
        {
            return a.getColor(0, fallback);
        }
        finally
        {
            a.recycle();
        }
    }
}
