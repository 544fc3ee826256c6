/*
 * TrackInfoListener for one AudioItem that removes dialog 3, clears the pending item, fills the
 * activity's track-info fields and reopens dialog 2.
 */
package com.lorlavio.tflow;

final class Audio586399TrackInfoListener implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		this.outer.removeDialog(3);
		this.outer.pendingItem = null;

		this.outer.trackInfoTitle = this.item.title;
		// A null TrackInfo leaves artist, album and year as empty strings rather than null.
		if (ti != null) {
			this.outer.trackInfoArtist = ti.artist;
			this.outer.trackInfoAlbum = ti.album;
			this.outer.trackInfoYear = ti.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		// Removing dialog 2 before showing it discards any cached instance, so it is rebuilt from
		// the new fields.
		this.outer.removeDialog(2);

		this.outer.showDialog(2);
	}
	
	Audio586399 outer;
	AudioItem item;
	
	Audio586399TrackInfoListener(Audio586399 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}
}
