package com.lorlavio.tflow;

final class Audio586392$16 implements StreamInfoReader.TrackListener {

	private final Audio586392 outer;
	private final AudioItem item;
	
	Audio586392$16(Audio586392 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		Audio586392.access$3300(outer, item, streamInfo);
	}
	
	/**
	 * Only codes -3 and -1 store the message. Other codes are ignored.
	 */
	@Override
	public final void onStatus(String s, int i)
	{
		if ( i == -3 || i == -1 )
		{
			outer.streamMessage = s;
		}
	}

}
