package com.lorlavio.tflow;

final class Audio586392$17 implements TrackInfoListener {
	private final Audio586392 outer;
	private final AudioItem item;
	
	Audio586392$17(Audio586392 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed first. All info fields are filled before dialog 2 is shown.
		outer.removeDialog(3);
		Audio586392.access$5300(outer);
		outer.infoTitle = item.title;
        // With no track info, artist, album and genre become empty strings instead of keeping
        // earlier values.
        if ( trackinfo != null )
        {
        	outer.infoArtist = trackinfo.artist;
    		outer.infoAlbum = trackinfo.album;
    		outer.infoGenre = trackinfo.genre;
        }
        else
        {
        	outer.infoArtist = "";
    		outer.infoAlbum = "";
    		outer.infoGenre = "";
        }
    	outer.infoComment = "";
    	outer.infoPath = item.path;
        
        Audio586392.access$5100(outer);
        outer.infoAvailable = true;
        Audio586392.access$5500(outer);
        outer.showDialog(2);
	}

}
