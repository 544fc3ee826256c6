/*
 * Fills the owner's track-info fields from the audio item alone, with artist, album, year and
 * shoutcast set to empty strings. It then closes dialog 3, runs the owner's delayed ad load and
 * opens dialog 2.
 */
package com.lorlavio.tflow;

final class Audio586390ShowInfoRunnable implements Runnable
{
	Audio586390ShowInfoRunnable(final Audio586390 owner, final AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.removeDialog(3);
		owner.onDelayedAdLoad();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	private final Audio586390 owner;
	private final AudioItem audioItem;
}
