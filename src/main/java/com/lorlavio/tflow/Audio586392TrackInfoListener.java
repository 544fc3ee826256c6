/*
 * Copies fetched track info for one audio item into the activity's fields: title and description
 * come from the item, and artist, album and year come from the result. It removes dialog 3 and
 * clears the pending item first, then removes dialog 2 right before showing it, so the dialog is
 * rebuilt with these values.
 */
package com.lorlavio.tflow;

final class Audio586392TrackInfoListener implements TrackInfoListener {
	private final Audio586392 outer;
	private final AudioItem item;
	
	Audio586392TrackInfoListener(Audio586392 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
        // With no track info, artist, album and year become empty strings instead of keeping
        // earlier values.
        if ( trackinfo != null )
        {
        	outer.trackInfoArtist = trackinfo.artist;
    		outer.trackInfoAlbum = trackinfo.album;
    		outer.trackInfoYear = trackinfo.year;
        }
        else
        {
        	outer.trackInfoArtist = "";
    		outer.trackInfoAlbum = "";
    		outer.trackInfoYear = "";
        }
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
        
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.removeDialog(2);
        outer.showDialog(2);
	}

}
