/*
 * Dismisses dialog 3 and shows a long toast saying the track info is unavailable, leaving the
 * track-info fields and pendingItem unchanged.
 */
package com.lorlavio.tflow;

import android.widget.Toast;

final class Audio586391ErrorRunnable
    implements Runnable
{
    final Audio586391 activity;

    Audio586391ErrorRunnable(Audio586391 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
