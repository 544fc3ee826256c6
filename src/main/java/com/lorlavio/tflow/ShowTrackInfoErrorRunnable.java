/*
 * Shown when track info cannot be fetched: closes the progress dialog and displays a long toast.
 */
package com.lorlavio.tflow;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable
{
	final Audio586394 owner;
	
	ShowTrackInfoErrorRunnable(final Audio586394 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		
		// 3: progress dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}

}
