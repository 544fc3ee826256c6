/*
 * Passes stream info for the item to the owner's showTrackInfo, and for error codes -1 and -3
 * keeps the error text in the owner's lastBadHtml.
 */
package com.lorlavio.tflow;

/**
 * Receives the outcome of a stream info request for a track.
 */
final class Audio586393TrackListener implements StreamInfoTask.Listener {
    final Audio586393 owner;
    final AudioItem item;

    Audio586393TrackListener(Audio586393 audio586393, AudioItem audioitem) {
        super() ;
        owner = audio586393;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(TrackInfo2 trackInfo2) {
        owner.showTrackInfo(item, trackInfo2);
    }
    @Override
    public final void onError(String s, int i) {
        // Any other error code is ignored.
        switch (i) {
            case -1:
            case -3: owner.lastBadHtml = s; break;
        }
    }
}
