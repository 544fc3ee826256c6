/*
 * Shows the track info dialog (id 2) for an item using only its title and description, with
 * artist, album, year and shoutcast cleared, after closing dialog 3.
 */
package com.lorlavio.tflow;

final class Audio586398ShowInfoRunnable implements Runnable {
final Audio586398 activity;
final AudioItem item;

Audio586398ShowInfoRunnable(Audio586398 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
}

@Override
public final void run() {
    activity.removeDialog(3);
    activity.pendingItem = null;
    // Removing dialog 2 before showDialog makes the activity rebuild it from the new field values.
    activity.removeDialog(2);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;

    activity.showingTrackInfo = true;
    activity.showDialog(2);
}
}
