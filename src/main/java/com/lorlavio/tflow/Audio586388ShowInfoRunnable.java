package com.lorlavio.tflow;

/**
 * Shows dialog 2 with only the item's title and description, clearing every other track-info field
 * to an empty string.
 */
final class Audio586388ShowInfoRunnable implements Runnable {
  final Audio586388 activity;
  final AudioItem item;

  Audio586388ShowInfoRunnable(Audio586388 audio586388, AudioItem item) {
    this.activity = audio586388;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.removeDialog(2);
    // Here the scroll offset is reset before the fields are filled, the reverse of the listener path.
    this.activity.trackInfoScrollY = 0;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoItem = null;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
