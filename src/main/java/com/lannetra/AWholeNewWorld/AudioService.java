package com.lannetra.AWholeNewWorld;

import android.net.Uri;
import android.text.TextUtils;

/**
 * The playback service. This file holds only the player's states, which a playlist records, and
 * the two hooks the playlist managers call; the playback issue writes the rest.
 */
public class AudioService {

    public enum State { Stopped, Preparing, Playing, Paused }

    /**
     * Called after a playlist file was loaded. A track saved without a title takes its file name,
     * and one without an artist takes the playlist's author (the feed's).
     */
    static void fillMissingTrackFields(Playlist playlist) {
        for (int i = 0; playlist != null && i < playlist.getCount(); i++) {
            AudioItem item = playlist.getItem(i);
            if (TextUtils.isEmpty(item.title) && Uri.parse(item.uri).getLastPathSegment() != null) {
                AudioItem named = new AudioItem(item.uri, Uri.parse(item.uri).getLastPathSegment(), item.description, item.trackType);
                named.artist = item.artist;
                named.album = item.album;
                named.year = item.year;
                playlist.setItem(i, item = named);
            }
            if (TextUtils.isEmpty(item.artist) && playlist.author != null) {
                item.artist = playlist.author;
            }
        }
    }

    /**
     * Called after a playlist was expanded, with the playlist it was expanded from. A podcast
     * track stands for its feed and is marked for deletion by the expansion that replaced it with
     * the feed's episodes: it leaves that playlist, so that no holder of it offers the feed's
     * address as a track to play.
     */
    static void removeTracksMarkedForDeletion(Playlist playlist) {
        for (int i = playlist == null ? -1 : playlist.getCount() - 1; i >= 0; i--) {
            if (playlist.getItem(i).trackType == AudioItem.TrackType.PODCAST) {
                playlist.removeItem(i);
            }
        }
    }
}
