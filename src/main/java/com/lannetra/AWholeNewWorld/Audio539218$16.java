package com.lannetra.AWholeNewWorld;

final class Audio539218$16 implements  StreamInfoTask.Listener {

    final Audio539218 owner;
    final AudioItem item;

    Audio539218$16(Audio539218 audio, AudioItem it) {
        owner = audio;
        item = it;
    }

    @Override
    public final void onInfoLoaded(StreamInfo info) {
        Audio539218.access$2900(owner, item, info);
    }

    @Override
    public final void onError(String html, int error) {
        // Only errors -3 and -1 keep the returned HTML in lastBadHtml. Other error codes are
        // ignored.
        if (error == -3 || error == -1) {
            owner.lastBadHtml = html;
        }
    }
}
