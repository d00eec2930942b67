/*
 * Holds one playlist track, compared by uri, title and type, and carries it between components as
 * a Parcelable. The three identity fields are final, while artist, album and year start empty and
 * are filled in later. The parcel field order and the enum's name are the wire format, so
 * writeToParcel and CREATOR must change together.
 */
package com.lannetra.AWholeNewWorld;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file, a live stream or a podcast feed. The uri
 * is the asset's file name in the playlist's asset folder, or the track's web address.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track, named in a playlist's track-types array as "asset", "remote", "live_stream" or "podcast". */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type a track-types array entry names; an unknown or empty entry is an asset. */
        public static TrackType fromString(String name) {
            for (TrackType type : values()) {
                // Case is ignored and blanks are trimmed, so " Live_Stream " gives LIVE_STREAM,
                // while "live stream" matches nothing and falls back to ASSET.
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType trackType;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** The item that stands for no track; it matches no item of a playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isRemote() {
        // True for remote files, live streams and podcasts alike.
        return trackType != TrackType.ASSET;
    }

    public boolean isWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** True when the other item is the same track: the same uri, type and title. */
    public boolean matches(AudioItem other) {
        // Description, artist, album and year are ignored, so two copies of a track with different
        // tags still match.
        return other != null && trackType == other.trackType && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls count as the same item; a null and a non-null item do not.
        return a == b || (a != null && a.matches(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // Written by name and read back with valueOf.
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            // Read in the order writeToParcel wrote them.
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
