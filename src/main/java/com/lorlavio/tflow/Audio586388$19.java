package com.lorlavio.tflow;

import android.widget.Toast;

final class Audio586388$19 implements Runnable {
  final Audio586388 this$0;

  Audio586388$19(Audio586388 audio586388) {
    this.this$0 = audio586388;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // Closes dialog 3. The duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
