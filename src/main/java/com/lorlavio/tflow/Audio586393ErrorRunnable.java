/*
 * Removes dialog 3 and shows a long toast about the failed track-info lookup; nothing else on the
 * activity changes.
 */
package com.lorlavio.tflow;

import android.widget.Toast;

final class Audio586393ErrorRunnable implements Runnable {
	final Audio586393 owner;

	Audio586393ErrorRunnable(Audio586393 audio586393) {
		super();
		owner = audio586393;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
