package com.lorlavio.tflow;

/**
 * Passes the stream info for an audio item on to the activity and keeps the
 * message of certain errors.
 */
final class StreamTrackListener implements StreamInfoTask.Listener {
	final Audio599574 activity;
	final AudioItem item;

	StreamTrackListener(Audio599574 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(TrackInfo2 info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String s, int errorCode) {
		// Only codes -3 and -1 record the message in lastHtml. All other codes are dropped
		// without a trace.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastHtml = s;
		}
	}
}
