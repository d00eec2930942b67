/*
 * Checks Playlist's own rules with no service involved. It covers how next and previous move the
 * index under each repeat, advance and shuffle mode, how two playlists compare, which resources
 * count as expandable, and how the Expander splices a feed's episodes among other tracks.
 * Playlists are built through Playlist.Expander, and the expansion test borrows
 * PlaylistManagerTest's loopback feed server and proxy settings.
 */
package com.lannetra.AWholeNewWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/** The rules the screens and the playback service rest on: moving through a playlist, comparing, expanding. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist playlist(String id, String... files) {
        final Playlist.Expander expander = new Playlist.Expander(id, "folder");
        // The file names serve as both URIs and titles; descriptions and types are empty arrays.
        return expander.addTracks(files, files, new String[0], new String[0]).expand();
    }

    @Test
    public void nextFollowsTheRepeatAndAdvanceModes() {
        final Playlist list = playlist("a", "1.mp3", "2.mp3", "3.mp3");
        list.setCurrentIndex(2);
        // At the last track under the default modes, an automatic move stops and leaves the index
        // alone.
        assertFalse(list.next(Playlist.MoveReason.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        // A manual move wraps from 2 to 0, and previous wraps back from 0 to 2.
        assertTrue(list.next(Playlist.MoveReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS lets the automatic move wrap too.
        assertTrue(list.next(Playlist.MoveReason.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current track on an automatic move, returning true with the index
        // still 0, while a manual move still advances to 1.
        assertTrue(list.next(Playlist.MoveReason.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.next(Playlist.MoveReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());
        list.advanceMode = Playlist.AdvanceMode.MANUAL;
        // AdvanceMode.MANUAL stops automatic moves altogether.
        assertFalse(list.next(Playlist.MoveReason.AUTOMATIC));
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        final Playlist list = playlist("a", "1.mp3", "2.mp3", "3.mp3", "4.mp3", "5.mp3");
        // Shuffling starts from index 3, the current track.
        list.setCurrentIndex(3);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        final Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            played.add(list.getCurrentIndex());
            // Five tracks give four successful moves; the fifth reports the end of the shuffled
            // order.
            assertEquals(i < 4, list.next(Playlist.MoveReason.AUTOMATIC));
        }
        assertEquals(5, played.size());
        // Shuffle changes only the play order: the item at index 3 is still 4.mp3.
        assertEquals("4.mp3", list.getItem(3).uri);
    }

    @Test
    public void sameAndEqualPlaylists() {
        final Playlist list = playlist("a", "1.mp3", "2.mp3");
        // Same playlist means the same id whatever the tracks; equal also needs the same tracks.
        assertTrue(list.isSamePlaylist(playlist("a", "1.mp3")));
        assertFalse(list.isEqualTo(playlist("a", "1.mp3")));
        assertTrue(list.isEqualTo(playlist("a", "1.mp3", "2.mp3")));
        assertFalse(list.isSamePlaylist(playlist("b", "1.mp3", "2.mp3")));
        assertEquals(1, list.indexOfUri("2.mp3"));
        // An item not in the list gives -1.
        assertEquals(-1, list.indexOfItem(AudioItem.empty()));
    }

    @Test
    public void onlyAPodcastFeedMakesAPlaylistExpandable() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio539218_track_types, R.array.Audio539218_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio539337_track_types, R.array.Audio539337_track_files));
    }

    @Test
    public void expanderKeepsTheOtherTracksInPlace() throws Exception {
        // The request latch is never awaited here, and the zero-count release makes the server
        // answer at once.
        final HttpServer server = PlaylistManagerTest.serve(new CountDownLatch(1), new CountDownLatch(0));
        try {
            final Playlist list = new Playlist.Expander("a", "folder").addTracks(
                    new String[] {"1.mp3", "http://127.0.0.1:18080/feed.xml", "http://127.0.0.1:18080/live"},
                    new String[] {"One", "Feed", "Live"}, new String[] {"", "", ""},
                    new String[] {"asset", "podcast", "live_stream"}).expand();
            // Three tracks become four: the feed track is replaced by its two audio episodes, and
            // the live stream stays last.
            assertEquals(4, list.getCount());
            assertEquals("1.mp3", list.getItem(0).uri);
            assertEquals("http://127.0.0.1:18080/ep2.mp3", list.getItem(2).uri);
            assertTrue(list.getItem(3).trackType.isLiveStream());
            // version and language come from the feed's rss version attribute and channel
            // language.
            assertEquals("2.0", list.version);
            assertEquals("en", list.language);
        } finally {
            // Also clears the proxy properties, so later tests connect directly.
            PlaylistManagerTest.stop(server);
        }
    }
}
