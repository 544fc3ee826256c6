/*
 * Forwards one item's stream-info result to showStreamTrackInfo and keeps the response text of
 * some failures in lastBadHtml.
 */
package com.lorlavio.tflow;

final class Audio586392TrackListener implements StreamInfoTask.Listener {

	private final Audio586392 outer;
	private final AudioItem item;
	
	Audio586392TrackListener(Audio586392 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(TrackInfo2 streamInfo)
	{
		// The item given at construction is passed along, so the activity knows which track the
		// info belongs to.
		outer.showStreamTrackInfo(item, streamInfo);
	}
	
	/**
	 * Only codes -3 and -1 store the message. Other codes are ignored.
	 */
	@Override
	public final void onError(String s, int i)
	{
		if ( i == -3 || i == -1 )
		{
			outer.lastBadHtml = s;
		}
	}

}
