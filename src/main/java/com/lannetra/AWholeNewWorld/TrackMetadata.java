/*
 * A plain holder whose fields the loaders set directly. The strings start empty, so missing
 * details show as blank, not null.
 */
package com.lannetra.AWholeNewWorld;

/**
 * A track's details for the track-info dialog: a live stream's SHOUTcast 7.html fields, or the
 * artist, album and year that an asset or remote file gives.
 */
public class TrackMetadata {

    /**
     * One instance shared by every caller of empty(); its public fields can still be written.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int currentListeners;
    /** 1 while the stream is online, 0 when its source is off. */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Package-private, so only classes in this package set it; others read it through
     * getSongTitle.
     */
    String songTitle = "";
    public String artist = "";
    public String album = "";
    public String year = "";

    /** The metadata that stands for none: a stream whose server gave no details. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
