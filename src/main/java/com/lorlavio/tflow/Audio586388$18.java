package com.lorlavio.tflow;

/**
 * Shows dialog 2 with only the item's title and description, clearing every other track-info field
 * to an empty string.
 */
final class Audio586388$18 implements Runnable {
  final Audio586388 this$0;
  final AudioItem item;

  Audio586388$18(Audio586388 audio586388, AudioItem item) {
    this.this$0 = audio586388;
    this.item = item;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.removeDialog(2);
    // Here the scroll offset is reset before the fields are filled, the reverse of the listener path.
    this.this$0.trackInfoScrollY = 0;
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.trackInfoItem = null;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
