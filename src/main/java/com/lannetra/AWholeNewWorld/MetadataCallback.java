/*
 * Receives a loader's result for one track, records an unusable server's address on the owner
 * screen, then always shows the details, even when they are empty.
 */
package com.lannetra.AWholeNewWorld;

final class MetadataCallback implements  LoadTask.Listener {

    final Audio539337 owner;
    final AudioItem item;

    MetadataCallback(Audio539337 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(String url, TrackMetadata info, boolean handled) {
        // Only a server that gave no 7.html page keeps its URL in lastBadHtml.
        if (!handled) {
            owner.lastBadHtml = url;
        }
        owner.showTrackInfo(item, info);
    }
}
