/*
 * Sends a successful stream-info result for one AudioItem to the activity's showTrackInfo; errors
 * -1 and -3 keep the returned HTML in lastBadHtml, and other codes are ignored.
 */
package com.lorlavio.tflow;

final class Audio586399TrackListener implements StreamInfoTask.Listener
{

	@Override
	public final void onStreamInfo(TrackInfo2 info)
	{
		this.outer.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		switch (errorCode)
		{
			case -3:
			case -1:
				this.outer.lastBadHtml = html;
				break;
		}
	}
	
	Audio586399 outer;
	AudioItem item;
	
	Audio586399TrackListener(Audio586399 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}
}
