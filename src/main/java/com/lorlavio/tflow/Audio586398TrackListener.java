/*
 * Passes a StreamInfoTask result to the activity: stream info goes to showTrackInfo for the item,
 * and on error codes -3 and -1 the returned HTML is kept in lastBadHtml.
 */
package com.lorlavio.tflow;

final class Audio586398TrackListener implements
		StreamInfoTask.Listener {
final Audio586398 activity;
final AudioItem item;

Audio586398TrackListener(Audio586398 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
}

@Override
public final void onStreamInfo(TrackInfo2 trackInfo2) {
    activity.showTrackInfo(item, trackInfo2);
}

@Override
public final void onError(String html, int errorCode) {
    // Any other error code is ignored.
    switch (errorCode) {
        case -3:
        case -1:
            activity.lastBadHtml = html;
            break;
    }
}
}
