package com.lorlavio.tflow;

/**
 * Shows the same dialog as TrackInfoLoadedListener, but with no track details, only the item's
 * description.
 */
final class ShowTrackInfoTask implements Runnable {
	final Audio599574 activity;
	final AudioItem item;

	ShowTrackInfoTask(Audio599574 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Stop the dialog that is running.
		activity.removeDialog(3);

		activity.pendingItem = null;
		activity.removeDialog(2);

		activity.infoTitle = item.title;

		// No track details are available.
		activity.infoArtist = "";
		activity.infoTitle = "";
		activity.infoAlbum = "";
		activity.infoShoutcast = "";

		activity.infoDescription = item.description;

		// Set flag and show dialog for display of data.
		activity.infoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
