/*
 * Passes stream info on to the owner; on error, keeps the returned HTML only for codes -3 and -1.
 */
package com.lorlavio.tflow;

final class TrackInfoTaskListener implements StreamInfoTask.Listener
{
	final Audio586394 owner;
	final AudioItem item;
	
	TrackInfoTaskListener(final Audio586394 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(final String html, final int error)
	{
		// Any other error code is ignored and lastHtml keeps its previous value.
		switch (error) {
		case -3:
			// fall through...
		case -1:
			owner.lastHtml = html;
			break;
		}
	}
	
}
