package com.lorlavio.tflow;

/**
 * A null TrackInfo still opens dialog 2, with artist, album and year blank. Title and description
 * always come from the item.
 */
final class Audio586399$17 implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
		this.outer.removeDialog(3);
		Audio586399.access$5300(this.outer);

		this.outer.trackInfoTitle = this.item.title;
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
		Audio586399.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		Audio586399.access$5500(this.outer);

		this.outer.showDialog(2);
	}
	
	Audio586399 outer;
	AudioItem item;
	
	Audio586399$17(Audio586399 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}
}
