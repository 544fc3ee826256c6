/*
 * Shows track info built from the item alone: it closes the progress dialog, stops blinking,
 * blanks the artist, album, year and shoutcast fields, then opens the track info dialog.
 */
package com.lorlavio.tflow;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio586394 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Audio586394 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// 3: progress dialog, 2: track info dialog
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.showRefreshAction();
    	
    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	// The list is refreshed and the flag set before showDialog, so the dialog is built from
    	// the updated owner fields.
    	owner.refreshList();
    	owner.showingTrackInfo = true;
    	owner.showDialog(2);
	}
	
}
