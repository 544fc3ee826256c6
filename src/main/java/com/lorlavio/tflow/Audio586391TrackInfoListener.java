/*
 * Receives track details for one AudioItem, copies them onto the activity's trackInfo fields
 * together with the item's own title and description, and replaces dialog 3 with a newly built
 * dialog 2.
 */
package com.lorlavio.tflow;

final class Audio586391TrackInfoListener
    implements TrackInfoListener
{
    final Audio586391 activity;
    final AudioItem item;

    Audio586391TrackInfoListener(Audio586391 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo tr)
    {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if(tr != null)
        {
            activity.trackInfoArtist = tr.artist;
            activity.trackInfoAlbum = tr.album;
            activity.trackInfoYear = tr.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.trackInfoShowing = true;
        // Removing dialog 2 before showing it makes it rebuild from the new fields instead of
        // reusing a cached instance.
        activity.removeDialog(2);
        activity.showDialog(2);
    }
}
