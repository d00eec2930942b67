/*
 * Models a screen's track list together with its navigation state, and the ways to make and save
 * one. Builder and Expander produce Playlist objects; the Expander runs on a worker thread that
 * cancel() may cut off, and FileIo turns a playlist into JSON and back. next() and previous() walk
 * the items through playOrder(), which is either the list's own order or the shuffle() array, and
 * removeItem keeps currentIndex in step. The playlist is shared only on the main thread, which
 * checkState() enforces.
 */
package com.lannetra.AWholeNewWorld;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its asset folder, its id (the class name of the screen that owns
 * it), its modes, its current track and the player's state. The Builder makes it from a screen's
 * resource arrays, the Expander makes it with each podcast feed replaced by the feed's episodes,
 * and FileIo writes it to a JSON file in the app's files folder and reads it back.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** SHUFFLE plays the tracks in the order that shuffle() made; the list keeps its own order. */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC goes on to the next track when one ends; MANUAL stops there. */
    public enum AdvanceMode { AUTOMATIC, MANUAL }

    /** Why the current track moves: the listener asked (MANUAL), or the track ended (AUTOMATIC). */
    public enum MoveReason { MANUAL, AUTOMATIC }

    /**
     * Holds the owning screen's class name, which isSamePlaylist compares; it is null when the
     * Builder sets none.
     */
    public final String id;
    public final String assetFolder;
    /** Fields of the podcast feed that the playlist was expanded from, kept over expansions. */
    public String description, author, source, language, category, version;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * FileIo does not write this field, so a playlist read from a file starts Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Builder copies its own list into here and Expander and FileIo build a fresh one, so this
     * playlist is the only holder.
     */
    private final List<AudioItem> items;
    /**
     * Index into items, or -1 for no track; FileIo restores it without a range check, so readers
     * go through isValidIndex.
     */
    private int currentIndex = -1;
    /** The item indices in shuffled play order; null until shuffle() runs. */
    private int[] order;

    private Playlist(String id, String assetFolder, List<AudioItem> items) {
        this.id = id;
        this.assetFolder = assetFolder;
        this.items = items;
    }

    /** True when the screen's tracks hold a podcast feed, which only an expansion turns into tracks. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        // Counts up to the shorter array; the first PODCAST entry whose file is a web address
        // answers true, and a podcast named by a local file does not count.
        final String[] types = context.getResources().getStringArray(trackTypesResId);
        final String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PODCAST
                    && new AudioItem(files[i], "", "", AudioItem.TrackType.PODCAST).isWebUri()) {
                return true;
            }
        }
        return false;
    }

    /** Playlists are shared by the screens and AudioService on the main thread only. */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A playlist is shared on the main thread only");
        }
    }

    public int getCount() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at the index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The key under which AudioCacheService keeps the track: its address. */
    public String getItemKey(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps isCurrentIndex(-1) false when no track is current.
        return index != -1 && index == currentIndex;
    }

    /** The current track, or AudioItem.empty() when there is none. */
    public AudioItem getCurrentItem() {
        // Never returns null, so callers can read fields of the result without a check.
        return isValidIndex(currentIndex) ? items.get(currentIndex) : AudioItem.empty();
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** True for a playlist of the same owner, whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** True for the same playlist with the same tracks, in the same order, from the same folder. */
    public boolean isEqualTo(Playlist other) {
        // Track order and folder must also agree; modes, current track and feed fields are not
        // compared.
        if (!isSamePlaylist(other) || !TextUtils.equals(assetFolder, other.assetFolder)
                || items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** Makes a new play order for SHUFFLE, which starts at the current track. */
    public void shuffle() {
        final List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indices.add(i);
        }
        Collections.shuffle(indices);
        // The cast makes remove() drop the value currentIndex rather than the element at that
        // position, and with no current track (-1) nothing moves. Example: 4 tracks, current 2,
        // shuffled [3,2,0,1] gives [2,3,0,1].
        if (indices.remove((Integer) currentIndex)) {
            indices.add(0, currentIndex);
        }
        order = new int[indices.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
    }

    /**
     * Moves to the next track in play order and returns false when playback stops instead: when a
     * track ends in MANUAL advance mode, or ends the list without ALL_TRACKS repeat. A track that
     * ends under ONE_TRACK repeat stays current; a move that is asked for wraps around the list.
     */
    public boolean next(MoveReason reason) {
        // An empty list never moves and reports a stop.
        if (items.isEmpty()) {
            return false;
        }
        // A track that ends under MANUAL advance returns false and keeps the current index, even
        // with ONE_TRACK repeat. Under ONE_TRACK alone it returns true with the same index, so the
        // caller replays the track. ONE_TRACK needs a valid current track; without one the move
        // goes on to the first track.
        if (reason == MoveReason.AUTOMATIC && (advanceMode == AdvanceMode.MANUAL
                || (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)))) {
            return advanceMode != AdvanceMode.MANUAL;
        }
        // With no current track playPosition() is -1, so the move goes to play position 0.
        int position = playPosition() + 1;
        // Example with 3 tracks in order and track 2 current: a track that ends under OFF returns
        // false and keeps index 2, a requested move wraps to 0, and under ALL_TRACKS both wrap.
        if (position >= items.size()) {
            if (reason == MoveReason.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // The stored value is the track's place in items, not its place in play order.
        currentIndex = playOrder()[position];
        return true;
    }

    /** Moves to the track before the current one in play order, from the first to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // From the first play position, or with no current track (-1 - 1 = -2), the move goes to
        // the last. Example: with shuffle order [2,0,1] and track 0 current, the move goes to
        // track 2.
        final int position = playPosition() - 1;
        currentIndex = playOrder()[position < 0 ? items.size() - 1 : position];
        return true;
    }

    private int[] playOrder() {
        // A missing or wrong-length order is remade here, which also puts the current track at the
        // head of the new order.
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.length != items.size())) {
            shuffle();
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        final int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    /** The current track's place in play order; -1 without a current track. */
    private int playPosition() {
        final int[] playOrder = playOrder();
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the item in place without touching the play order or the current index; the index
     * must be valid or List.set throws.
     */
    void setItem(int index, AudioItem item) {
        items.set(index, item);
    }

    void removeItem(int index) {
        // Dropping the order makes SHUFFLE reshuffle on the next move, since old entries would
        // point at shifted indices.
        items.remove(index);
        order = null;
        // Later indices shift down by one: removing 1 while 3 is current leaves 2 current, and
        // removing the current track leaves none.
        if (currentIndex == index) {
            currentIndex = -1;
        } else if (currentIndex > index) {
            currentIndex--;
        }
    }

    /**
     * The files array sets the track count; a missing title or description becomes "" and a
     * missing type is passed to fromString as null.
     */
    private static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        final List<AudioItem> tracks = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "",
                    AudioItem.TrackType.fromString(i < trackTypes.length ? trackTypes[i] : null)));
        }
        return tracks;
    }

    /** Makes a playlist from a screen's four resource arrays, or without tracks. */
    public static class Builder {
        public String id;
        public String assetFolder;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Collects tracks across fromResources calls; build() copies the list, so later calls do
         * not change a playlist already built.
         */
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            final Resources resources = context.getResources();
            items.addAll(tracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)));
            return this;
        }

        public Playlist build() {
            // The feed fields stay null and there is no current track.
            final Playlist playlist = new Playlist(id, assetFolder, new ArrayList<>(items));
            playlist.advanceMode = advanceMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Makes a playlist of the given tracks with each podcast track replaced by the episodes of its
     * RSS 2.0 feed (the items with an audio enclosure, by the feed's author), fetched over HTTP.
     * The feed fields set on it are kept unless the feed gives them.
     */
    public static class Expander {
        /**
         * PENDING until expand() starts, RUNNING while feeds are read and FINISHED after that;
         * CANCELLED is final, because moveTo() refuses to leave it.
         */
        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * The caller may preset these, and each feed that gives a field overwrites it, so with
         * several podcast tracks the last feed read wins. The playlist copies them at the end.
         */
        public String description, author, source, language, category, version;
        private final String id;
        private final String assetFolder;
        private final List<AudioItem> tracks = new ArrayList<>();
        private State state = State.PENDING;
        /**
         * Holds the feed connection in use, published under the lock so that cancel() on another
         * thread can disconnect it.
         */
        private HttpURLConnection connection;

        public Expander(String id, String assetFolder) {
            this.id = id;
            this.assetFolder = assetFolder;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            tracks.addAll(tracks(files, titles, descriptions, trackTypes));
            return this;
        }

        /** The expanded playlist, or null when it was cancelled or a feed could not be read. */
        public Playlist expand() {
            // An Expander cancelled before it starts returns null without any network access.
            if (!moveTo(State.RUNNING)) {
                return null;
            }
            final List<AudioItem> expanded = new ArrayList<>();
            try {
                // Each podcast track is replaced in place by its episodes, so the other tracks
                // keep their positions relative to it.
                for (AudioItem track : tracks) {
                    if (track.trackType == AudioItem.TrackType.PODCAST) {
                        readFeed(track.uri, expanded);
                    } else {
                        expanded.add(track);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                if (!isCancelled()) {
                    e.printStackTrace();
                }
                return null;
            } catch (RuntimeException e) {
                // A connection that cancel() cut off may also fail this way.
                if (!isCancelled()) {
                    throw e;
                }
                return null;
            }
            // A cancel that arrives after the last feed still drops the result.
            if (!moveTo(State.FINISHED)) {
                return null;
            }
            final Playlist playlist = new Playlist(id, assetFolder, expanded);
            playlist.description = description;
            playlist.author = author;
            playlist.source = source;
            playlist.language = language;
            playlist.category = category;
            playlist.version = version;
            return playlist;
        }

        private void readFeed(String url, List<AudioItem> episodes) throws IOException, XmlPullParserException {
            final HttpURLConnection feed = (HttpURLConnection) new URL(url).openConnection();
            // Checking and publishing under the same lock as cancel() means a cancel either comes
            // first and is seen here, or comes later and finds this connection to disconnect.
            synchronized (this) {
                if (state == State.CANCELLED) {
                    throw new IOException("cancelled");
                }
                connection = feed;
            }
            try (InputStream in = feed.getInputStream()) {
                final XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                source = url;
                String title = "", text = "", enclosure = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    final String name = parser.getName();
                    // Depths count from the root element at 1: the root is 1, channel 2, channel
                    // fields and item 3, and item fields 4.
                    if (event == XmlPullParser.START_TAG && parser.getDepth() == 1) {
                        // getAttributeValue returns null when the root has no version attribute,
                        // so version may become null.
                        version = parser.getAttributeValue(null, "version");
                    } else if (event == XmlPullParser.START_TAG && parser.getDepth() == 3 && !"item".equals(name)) {
                        if ("description".equals(name)) description = parser.nextText();
                        else if ("author".equals(name)) author = parser.nextText();
                        else if ("language".equals(name)) language = parser.nextText();
                        else if ("category".equals(name)) category = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && parser.getDepth() == 4) {
                        if ("title".equals(name)) title = parser.nextText();
                        else if ("description".equals(name)) text = parser.nextText();
                        else if ("enclosure".equals(name) && String.valueOf(parser.getAttributeValue(null, "type")).startsWith("audio/"))
                            enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && parser.getDepth() == 3) {
                        // Each channel child (an <item>, or an <image> with its own title) starts its fields anew.
                        if ("item".equals(name) && enclosure != null) {
                            final AudioItem episode = new AudioItem(enclosure, title, text, AudioItem.TrackType.REMOTE);
                            // The artist is whatever author the Expander holds when the item
                            // closes: the channel author if it was already read, else a preset or
                            // an earlier feed's value, else "".
                            episode.artist = author == null ? "" : author;
                            episodes.add(episode);
                        }
                        title = text = "";
                        enclosure = null;
                    }
                }
            } finally {
                feed.disconnect();
            }
        }

        private synchronized boolean moveTo(State next) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /** Stops the expansion; a feed being read is cut off. */
        public synchronized void cancel() {
            state = State.CANCELLED;
            if (connection != null) {
                connection.disconnect();
            }
        }

        public synchronized boolean isPending() {
            return state == State.PENDING;
        }

        public synchronized boolean isRunning() {
            return state == State.RUNNING;
        }

        public synchronized boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Writes a playlist to a JSON file in the app's files folder with the time it was written, and
     * reads it back. Setting the state to CANCELLED drops a read.
     */
    public static class FileIo {
        public enum State { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a thread other than the reader can set CANCELLED and the read loop sees it.
         */
        public volatile State state = State.IDLE;
        /** When the file that was read was written. */
        public long timestampMillis;
        /**
         * Set by the writing constructor or by a completed read; a cancelled or failed read leaves
         * it as it was.
         */
        private Playlist playlist;

        public FileIo() {
        }

        public FileIo(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException for a missing file, IOException for one it cannot read. */
        public void read(Context context, String filename) throws IOException {
            // A cancel set beforehand survives this call, and the read then stops after at most
            // one chunk.
            moveTo(State.READING);
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // tracks, each track's uri and trackType, the three modes, currentIndex and
                // timestamp are required. A missing one raises JSONException and a bad enum name
                // raises IllegalArgumentException, and both are rethrown as IOException.
                final JSONArray tracks = json.getJSONArray("tracks");
                final List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    final AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.TrackType.valueOf(track.getString("trackType")));
                    // A track field that is absent from the file reads back as "", not null.
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    items.add(item);
                }
                // Null fields were left out of the file, because JSONObject.put drops a null
                // value, so the null default reads them back as null.
                final Playlist read = new Playlist(json.optString("id", null), json.optString("assetFolder", null), items);
                read.description = json.optString("description", null);
                read.author = json.optString("author", null);
                read.source = json.optString("source", null);
                read.language = json.optString("language", null);
                read.category = json.optString("category", null);
                read.version = json.optString("version", null);
                read.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // currentIndex is not checked against the track count; getCurrentItem treats an
                // out-of-range index as no track.
                read.currentIndex = json.getInt("currentIndex");
                timestampMillis = json.getLong("timestamp");
                playlist = read;
                moveTo(State.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                // A missing file arrives here as FileNotFoundException and is rethrown unchanged
                // after marking FAILED.
                moveTo(State.FAILED);
                throw e;
            }
        }

        /** The playlist that was read. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void write(Context context, String filename) throws IOException {
            moveTo(State.WRITING);
            try {
                final JSONArray tracks = new JSONArray();
                // Needs the playlist from the second constructor; the shuffle order is not stored.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // The timestamp is the time of writing, which read() returns in timestampMillis.
                final JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("assetFolder", playlist.assetFolder)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("source", playlist.source).put("language", playlist.language)
                        .put("category", playlist.category).put("version", playlist.version)
                        .put("advanceMode", playlist.advanceMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                moveTo(State.DONE);
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }

        /** A cancelled read or write stays cancelled. */
        private void moveTo(State next) {
            // A cancel can come from another thread at any time, and no later step undoes it.
            if (state != State.CANCELLED) {
                state = next;
            }
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }
}
