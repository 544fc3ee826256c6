/*
 * Removes dialog 3 on the activity and shows a long toast saying track info could not be
 * retrieved.
 */
package com.lorlavio.tflow;

import android.widget.Toast;

final class Audio586392ErrorRunnable implements Runnable {
	private final Audio586392 outer;

	Audio586392ErrorRunnable(Audio586392 activity) {
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
