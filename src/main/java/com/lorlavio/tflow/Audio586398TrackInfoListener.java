/*
 * Fills the activity's track info fields from a TrackInfo result for an item, then closes dialog 3
 * and reopens dialog 2 so it is rebuilt with those values.
 */
package com.lorlavio.tflow;

final class Audio586398TrackInfoListener implements TrackInfoListener {
final Audio586398 activity;
final AudioItem item;

Audio586398TrackInfoListener(Audio586398 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo info) {
    activity.removeDialog(3);
    activity.pendingItem = null;

    activity.trackInfoTitle = item.title;
    // A null result leaves artist, album and year as empty strings rather than null.
    if (info != null) {
        activity.trackInfoArtist = info.artist;
        activity.trackInfoAlbum = info.album;
        activity.trackInfoYear = info.year;
    } else {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;

    activity.showingTrackInfo = true;
    activity.removeDialog(2);
    activity.showDialog(2);
}
}
