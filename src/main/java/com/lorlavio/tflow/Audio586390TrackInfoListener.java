/*
 * Receives fetched track info for one audio item, copies it into the owner's track-info fields,
 * closes dialog 3, runs the delayed ad load and opens dialog 2.
 */
package com.lorlavio.tflow;

final class Audio586390TrackInfoListener implements TrackInfoListener
{
	Audio586390TrackInfoListener(final Audio586390 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.removeDialog(3);
		owner.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog; artist, album and year become empty strings rather
		// than null.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.showingTrackInfo = true;
		owner.onDelayedAdLoad();
		owner.showDialog(2);
	}

	private final Audio586390 owner;
	private final AudioItem audioItem;
}
