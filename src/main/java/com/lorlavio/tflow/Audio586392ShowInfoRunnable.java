/*
 * Completes a track-info request without fetched data: it drops dialog 3 and the pending item, and
 * removes dialog 2 before filling fields and showing it, so that managed dialog is rebuilt from
 * the new values rather than reused.
 */
package com.lorlavio.tflow;

final class Audio586392ShowInfoRunnable implements Runnable {
	private final Audio586392 outer;
	private final AudioItem item;
	
	Audio586392ShowInfoRunnable(Audio586392 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		// Fallback that shows dialog 2 with only the title and description filled in.
		outer.removeDialog(3);
		outer.pendingTrackInfoItem = null;
		outer.removeDialog(2);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = "";
    	outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
    	outer.showDialog(2);
	}
}
