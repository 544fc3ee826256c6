/*
 * Runnable that, when run, removes the activity's dialog 3 and then shows a long toast saying the
 * track info could not be obtained.
 */
package com.lorlavio.tflow;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {

	private final Audio599574 activity;

	ShowTrackInfoErrorTask(Audio599574 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Stop the dialog that is running.
		activity.removeDialog(3);
		Toast
				.makeText(activity, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
