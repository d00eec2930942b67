package com.lannetra.AWholeNewWorld;

final class MetadataCallback implements  LoadTask.Listener {

    final Audio539337 owner;
    final AudioItem item;

    MetadataCallback(Audio539337 audio, AudioItem it) {
        owner = audio;
        item = it;
    }

    @Override
    public final void onLoaded(String html, TrackMetadata info, boolean handled) {
        // Only a server that gave no 7.html page keeps its URL in lastBadHtml.
        if (!handled) {
            owner.lastBadHtml = html;
        }
        owner.showTrackInfo(item, info);
    }
}
