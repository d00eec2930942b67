package com.lannetra.AWholeNewWorld;

final class Audio539218$18 implements  Runnable {

    final Audio539218 owner;
    final AudioItem item;

    Audio539218$18(Audio539218 audio, AudioItem it) {
        owner = audio;
        item = it;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. All other track fields are
        // cleared to empty strings.
        owner.removeDialog(3);
        Audio539218.access$4500(owner);
        Audio539218.access$4700(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio539218.access$4300(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
