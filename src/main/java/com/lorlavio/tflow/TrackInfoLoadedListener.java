package com.lorlavio.tflow;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio599574 activity;
	final AudioItem item;

	TrackInfoLoadedListener(Audio599574 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Stop the dialog that is running.
		activity.removeDialog(3);

		activity.pendingItem = null;

		activity.infoTitle = item.title;

		// Fill in the track details, if any were found.
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoTitle = trackInfo.title;
			activity.infoAlbum = trackInfo.album;
		} else {
			activity.infoArtist = "";
			activity.infoTitle = "";
			activity.infoAlbum = "";
		}
		// Notes are always cleared, whether or not track info was found.
		activity.infoShoutcast = "";

		activity.infoDescription = item.description;
		// The fields must be filled before updateTrackInfo and showDialog, which display them.
		activity.infoScrollY = 0;

		// Set flag and show dialog for display of data.
		activity.showingTrackInfo = true;
		activity.removeDialog(2);
		activity.showDialog(2);
	}
}
