/*
 * Fills the owner's track info fields from the item and the received track info, clears its
 * pending item, and recreates dialog 2 so it shows the new values.
 */
package com.lorlavio.tflow;

/**
 * Receives the track info for an item and shows it in the track info dialog.
 */
final class Audio586393TrackInfoListener implements TrackInfoListener {
    final Audio586393 owner;
    final AudioItem item;

    Audio586393TrackInfoListener(Audio586393 audio586393, AudioItem audioitem) {
        super();
        owner = audio586393;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.pendingItem = null;

        owner.trackInfoTitle = item.title;

        // A null trackInfo leaves artist, album and year as empty strings instead of null, while
        // title and description still come from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        // Removing before showing makes the dialog get created anew from the fields set above
        // instead of reusing a cached instance.
        owner.removeDialog(2);
        owner.showDialog(2);
    }
}
