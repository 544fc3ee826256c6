/*
 * Dismisses dialog 3 on the owner activity and shows a long toast saying the track info could not
 * be fetched.
 */
package com.lorlavio.tflow;

import android.widget.Toast;

final class Audio586390ErrorRunnable implements Runnable
{
	Audio586390ErrorRunnable(final Audio586390 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

	private final Audio586390 owner;
}
