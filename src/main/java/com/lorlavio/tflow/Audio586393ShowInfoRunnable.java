/*
 * Shows dialog 2 for an item with only its title and description, after removing dialog 3 and the
 * old dialog 2 and clearing pendingItem.
 */
package com.lorlavio.tflow;

final class Audio586393ShowInfoRunnable implements Runnable {
    final Audio586393 owner;
    final AudioItem item;

    Audio586393ShowInfoRunnable(Audio586393 audio586393, AudioItem audioitem) {
        super() ;
        owner = audio586393;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingItem = null;
        // Removing dialog 2 before showDialog makes the dialog be built again from the new field
        // values.
        owner.removeDialog(2);
        owner.trackInfoTitle = item.title;
        // Blanks are written so no values from an earlier item remain.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
