/*
 * Receives fetched track info and fills the owner's track info fields, taking artist, album and
 * year from the result and title and description from the item, then opens the info dialog.
 */
package com.lorlavio.tflow;

final class TrackInfoCallback implements TrackInfoListener
{
	final Audio586394 owner;
	final AudioItem item;
	
	TrackInfoCallback(final Audio586394 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
    	// 3: progress dialog, 2: track info dialog
    	owner.removeDialog(3);
    	owner.stopBlinking();
    	
    	owner.trackInfoTitle = item.title;
    	// A null result still opens the dialog, with empty strings in place of artist, album and
    	// year.
    	if (info != null) {
    		owner.trackInfoArtist = info.artist;
    		owner.trackInfoAlbum = info.album;
    		owner.trackInfoYear = info.year;
    	} else {
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    	}
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.refreshList();
    	owner.showingTrackInfo = true;
    	owner.showRefreshAction();
    	owner.showDialog(2);
	}
	
}
