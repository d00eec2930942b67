/*
 * Shows the owner's track-info dialog, in place of its loading dialog, for an item whose asset
 * details could not be read.
 */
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
        // Shows the track-info dialog with only the item's title and description. All other track
        // fields are cleared to empty strings.
        owner.removeDialog(Audio539337.DIALOG_LOADING_TRACK_INFO);
        // Both are cleared before the dialog shows, so the owner holds no pending load once the
        // info is up.
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The dialog opens scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio539337.DIALOG_TRACK_INFO);
    }
}
