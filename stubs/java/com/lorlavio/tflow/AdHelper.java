/*
 * Stand-in for the ad service's helper, which is not rebuilt: it shows no ad and leaves the
 * screens' ad layout empty.
 */
package com.lorlavio.tflow;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper
{
    private AdHelper()
    {
    }

    /** Would load a content ad into the layout; shows none. */
    public static void loadContentAd(Activity activity, LinearLayout layout)
    {
    }

    /** Would refresh the ads when a screen comes back; there are none. */
    public static void resume()
    {
    }
}
