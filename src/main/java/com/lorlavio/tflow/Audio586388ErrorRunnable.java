/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got; no track-info
 * field changes.
 */
package com.lorlavio.tflow;

import android.widget.Toast;

final class Audio586388ErrorRunnable implements Runnable {
  final Audio586388 activity;

  Audio586388ErrorRunnable(Audio586388 audio586388) {
    this.activity = audio586388;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
