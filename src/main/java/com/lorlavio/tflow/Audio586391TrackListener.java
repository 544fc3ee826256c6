package com.lorlavio.tflow;

final class Audio586391TrackListener
    implements StreamInfoTask.Listener
{
    final Audio586391 activity;
    final AudioItem item;

    Audio586391TrackListener(Audio586391 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(TrackInfo2 info)
    {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String response, int responseCode)
    {
        // Only response codes -3 and -1 keep the response text in lastBadHtml; every other
        // code is dropped without effect.
        switch(responseCode)
        {
        case -3:
        case -1:
            activity.lastBadHtml = response;
            break;

        default:
            return;
        }
    }
}
