package com.lorlavio.tflow;

/**
 * Fills the activity's track-info fields from the item and the lookup result, then shows dialog 2.
 */
final class Audio586388$17 implements TrackInfoListener {
  final Audio586388 this$0;
  final AudioItem item;

  Audio586388$17(Audio586388 audio586388, AudioItem item) {
    this.this$0 = audio586388;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    // Closes dialog 3 and any open track info before dialog 2 replaces them.
    this.this$0.removeDialog(3);
    this.this$0.removeDialog(2);
    this.this$0.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year as empty strings rather than null. Title and
    // description always come from the item.
    if (trackinfo != null) {
      this.this$0.trackInfoArtist = trackinfo.artist;
      this.this$0.trackInfoAlbum = trackinfo.album;
      this.this$0.trackInfoYear = trackinfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.trackInfoItem = null;
    this.this$0.showingTrackInfo = true;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showDialog(2);
  }
}
