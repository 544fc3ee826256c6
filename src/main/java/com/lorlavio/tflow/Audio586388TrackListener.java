/*
 * Passes a StreamInfoTask's result for one AudioItem to Audio586388: track info goes to
 * showTrackInfo, and for error codes -3 and -1 the HTML is stored on the activity.
 */
package com.lorlavio.tflow;

final class Audio586388TrackListener implements StreamInfoTask.Listener {
  final Audio586388 activity;
  final AudioItem item;

  Audio586388TrackListener(Audio586388 audio586388, AudioItem item) {
    this.activity = audio586388;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(TrackInfo2 trackinfo) {
    this.activity.showTrackInfo(this.item, trackinfo);
  }

  @Override
  public final void onError(String lastbadhtml, int errorCode) {
    if (errorCode == -3 ||
          errorCode == -1) {
      this.activity.lastBadHtml = lastbadhtml;
    }
  }
}
