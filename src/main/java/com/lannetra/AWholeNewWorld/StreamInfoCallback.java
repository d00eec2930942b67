/*
 * Takes the track-info result for one item and writes it into the owning Audio539337's dialog
 * fields, then replaces the loading dialog with the track-info dialog. It clears the owner's
 * pending task and pending item, so nothing stays marked as outstanding. Every field is set before
 * showDialog is called, and the scroll position is reset to the top. The shoutcast field is always
 * blank here, because this path serves files, not live streams.
 */
package com.lannetra.AWholeNewWorld;

final class StreamInfoCallback
    implements LoadTask.Listener
{

    final Audio539337 owner;
    final AudioItem item;

    StreamInfoCallback(Audio539337 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(String url, TrackMetadata trackInfo, boolean handled)
    {
        // The progress dialog is dismissed before the track info is shown.
        owner.removeDialog(Audio539337.DIALOG_LOADING_TRACK_INFO);
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year. Title and
        // description always come from the item.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(Audio539337.DIALOG_TRACK_INFO);
    }
}
