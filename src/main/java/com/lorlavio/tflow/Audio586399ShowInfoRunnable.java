/*
 * Runnable for one AudioItem that clears the pending item and fills the activity's track-info
 * fields from the item's title and description, blanking the rest. Removing dialog 2 before
 * showDialog discards its cached instance, so it is rebuilt.
 */
package com.lorlavio.tflow;

final class Audio586399ShowInfoRunnable implements Runnable
{

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);

		this.outer.pendingItem = null;
		this.outer.removeDialog(2);

		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		
		this.outer.showDialog(2);
	}
	
	Audio586399 outer;
	AudioItem item;
	
	Audio586399ShowInfoRunnable(Audio586399 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}
}
