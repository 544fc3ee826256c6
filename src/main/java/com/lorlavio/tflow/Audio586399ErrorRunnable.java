/*
 * Runnable that removes dialog 3 of the given Audio586399 activity and shows a long toast saying
 * track info is unavailable.
 */
package com.lorlavio.tflow;

import android.widget.Toast;

final class Audio586399ErrorRunnable implements Runnable {

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	
	Audio586399 outer;
	
	Audio586399ErrorRunnable(Audio586399 activity)
	{
		this.outer = activity;
	}
}
