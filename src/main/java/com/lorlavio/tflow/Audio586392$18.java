package com.lorlavio.tflow;

final class Audio586392$18 implements Runnable {
	private final Audio586392 outer;
	private final AudioItem item;
	
	Audio586392$18(Audio586392 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		// Fallback that shows dialog 2 with only the title and path filled in.
		outer.removeDialog(3);
		Audio586392.access$5300(outer);
		Audio586392.access$5500(outer);
		outer.infoTitle = item.title;
		// Cleared so values from an earlier item do not show.
		outer.infoArtist = "";
    	outer.infoAlbum = "";
    	outer.infoGenre = "";
    	outer.infoComment = "";
		outer.infoPath = item.path;
		Audio586392.access$5100(outer);
		outer.infoAvailable = true;
    	outer.showDialog(2);
	}
}
