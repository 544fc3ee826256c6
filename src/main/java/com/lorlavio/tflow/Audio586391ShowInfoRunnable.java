/*
 * Opens dialog 2 for an item without looked-up tags: dialog 3 and any old dialog 2 are removed,
 * pendingItem is cleared, and only the title and description come from the item.
 */
package com.lorlavio.tflow;

final class Audio586391ShowInfoRunnable
    implements Runnable
{
    final Audio586391 activity;
    final AudioItem item;

    Audio586391ShowInfoRunnable(Audio586391 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.removeDialog(2);
        activity.trackInfoTitle = item.title;
        // These are blanks rather than nulls, so nothing from an earlier track shows.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }
}
