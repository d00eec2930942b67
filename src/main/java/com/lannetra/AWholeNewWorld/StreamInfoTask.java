/*
 * Runs as a LoadTask background step. doInBackground records the URL, points a
 * MediaMetadataRetriever at it, reads three tags through read, and releases the retriever in a
 * finally block. Any runtime failure from the retriever becomes a null result. read and release
 * are static, so other code can reuse them with its own retriever.
 */
package com.lannetra.AWholeNewWorld;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads a remote track's artist, album and year from the file at its URL. */
class StreamInfoTask extends LoadTask<String> {

    StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // Only the first URL is used, and it is kept in the inherited url field.
        url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map is the one that takes a remote URL; the empty map
            // sends no extra headers.
            retriever.setDataSource(url, new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    /** The artist, album and year of the retriever's file, each empty where the file has none. */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.artist = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        metadata.album = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        metadata.year = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return metadata;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * Any IOException or runtime failure from release is swallowed, so cleanup never replaces the
     * result or hides the original exception.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
