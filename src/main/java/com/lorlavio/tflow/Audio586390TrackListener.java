/*
 * Forwards stream info for one audio item to the owner's showTrackInfoDialog. On error it keeps
 * the returned HTML in the owner's lastBadHtml, but only for response codes -3 and -1.
 */
package com.lorlavio.tflow;

final class Audio586390TrackListener implements StreamInfoTask.Listener
{
	Audio586390TrackListener(final Audio586390 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}
	@Override
	public final void onStreamInfo(TrackInfo2 trackInfo)
	{
		owner.showTrackInfoDialog(audioItem, trackInfo);
	}
	@Override
	public final void onError(String html, int responseCode)
	{
		if ((responseCode == -3) || (responseCode == -1))
			owner.lastBadHtml = html;
	}

	private final Audio586390 owner;
	private final AudioItem audioItem;
}
