package com.lannetra.AWholeNewWorld;

final class Audio539218$17
    implements TrackInfoListener
{

    final Audio539218 owner;
    final AudioItem item;

    Audio539218$17(Audio539218 audio, AudioItem it)
    {
        owner = audio;
        item = it;
    }

    @Override
    public final void onResult(TrackInfo trackInfo)
    {
        // Dialog 3 is dismissed before track info is shown in dialog 2.
        owner.removeDialog(3);
        Audio539218.access$4500(owner);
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
        Audio539218.access$4300(owner);
        owner.showingTrackInfo = true;
        Audio539218.access$4700(owner);
        owner.showDialog(2);
    }
}
