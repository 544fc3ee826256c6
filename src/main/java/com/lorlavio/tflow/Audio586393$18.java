package com.lorlavio.tflow;

final class Audio586393$18 implements Runnable {
    final Audio586393 owner;
    final AudioItem item;

    Audio586393$18(Audio586393 audio586393, AudioItem audioitem) {
        super() ;
        owner = audio586393;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio586393.access$5300(owner);
        Audio586393.access$5500(owner);
        owner.trackInfoTitle = item.title;
        // Blanks are written so no values from an earlier item remain.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio586393.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
