/*
 * Fills the Audio586388 screen's track-info fields for one AudioItem from a TrackInfo result, then
 * shows dialog 2. Removing dialogs 3 and 2 first makes showDialog build dialog 2 afresh from the
 * new fields.
 */
package com.lorlavio.tflow;

final class Audio586388TrackInfoListener implements TrackInfoListener {
  final Audio586388 activity;
  final AudioItem item;

  Audio586388TrackInfoListener(Audio586388 audio586388, AudioItem item) {
    this.activity = audio586388;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    this.activity.removeDialog(3);
    this.activity.removeDialog(2);
    this.activity.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year left blank.
    if (trackinfo != null) {
      this.activity.trackInfoArtist = trackinfo.artist;
      this.activity.trackInfoAlbum = trackinfo.album;
      this.activity.trackInfoYear = trackinfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoItem = null;
    this.activity.showingTrackInfo = true;
    // Starts the new info at the top.
    this.activity.trackInfoScrollY = 0;
    this.activity.showDialog(2);
  }
}
