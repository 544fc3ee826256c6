/*
 * Closes the activity's dialog with id 3 and shows a long toast saying the track information could
 * not be obtained.
 */
package com.lorlavio.tflow;

import android.widget.Toast;

final class Audio586398ErrorRunnable implements Runnable {
final Audio586398 activity;

Audio586398ErrorRunnable(Audio586398 activity) {
    this.activity = activity;
}

@Override
public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
}
}
