package com.lannetra.AWholeNewWorld;

final class AssetErrorRunnable implements  Runnable {

    final Audio539337 owner;
    final AudioItem item;

    AssetErrorRunnable(Audio539337 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. All other track fields are
        // cleared to empty strings.
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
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
