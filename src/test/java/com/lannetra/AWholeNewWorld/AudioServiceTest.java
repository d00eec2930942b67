/*
 * Robolectric tests of the playback service. setUp builds a three-track playlist (a packaged
 * asset, a remote address and a live stream), binds AudioService, and records every local
 * broadcast, keeping the STATE extras in order. Tests send the service's own action intents
 * straight to onStartCommand and idle the main looper, so posted work and ShadowMediaPlayer
 * callbacks run. ShadowMediaPlayer reports a 10 s track for every source, and playToEnd advances
 * the fake clock past that length.
 */
package com.lannetra.AWholeNewWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Drives AudioService through its binder and its own intents; MediaPlayer is told about each data source. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PACKAGE_NAME = "com.exampledev.AWholeNewWorld";
    private static final String FOLDER = "Audio539337/playlist_980404_799988_539337";
    private static final String REMOTE = "http://127.0.0.1/remote.mp3";
    private static final String LIVE = "http://127.0.0.1/live";

    private AudioService service;
    private Playlist playlist;
    private final List<String> states = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ShadowMediaPlayer shadowPlayer;

    @Before
    public void setUp() throws IOException {
        // The host's part: a 10 s track for every data source, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Keeps the shadow of the most recently created player, so a test can raise player errors
        // on it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadowPlayer = shadow);
        final Context context = RuntimeEnvironment.getApplication();
        // The first name listed in the asset folder; the folder must hold at least one file.
        final String asset = context.getAssets().list(FOLDER)[0];
        // The four arrays run in parallel, one entry per track, so items 0, 1 and 2 are the asset,
        // remote and live tracks.
        playlist = new Playlist.Expander(AudioServiceTest.class.getName(), FOLDER)
                .addTracks(new String[] {asset, REMOTE, LIVE}, new String[] {"Asset", "Remote", "Live"},
                        new String[] {"", "", ""}, new String[] {"asset", "remote", "live_stream"})
                .expand();
        service = Robolectric.buildService(AudioService.class).create().get();
        final ServiceBinder<?> binder =
                (ServiceBinder<?>) service.onBind(new Intent(PACKAGE_NAME + ".audio.action.START"));
        // The instance used by all tests is the one the binder holds.
        service = (AudioService) binder.serviceReference.get();
        service.setPlaylist(playlist);
        final IntentFilter filter = new IntentFilter(PACKAGE_NAME + ".broadcast.STATE_CHANGED");
        filter.addAction(PACKAGE_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PACKAGE_NAME + ".broadcast.POSITION_CHANGED");
        filter.addAction(PACKAGE_NAME + ".broadcast.ERROR");
        // Broadcasts carrying the default category match only if the filter lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
                if (intent.hasExtra(PACKAGE_NAME + ".extra.STATE")) {
                    states.add(intent.getStringExtra(PACKAGE_NAME + ".extra.STATE"));
                }
            }
        }, filter);
    }

    private void send(String action, int trackIndex) {
        final Intent intent = new Intent(action);
        // A negative index sends no TRACK_INDEX extra; pause, stop, next and previous use this.
        if (trackIndex >= 0) {
            intent.putExtra(PACKAGE_NAME + ".extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int trackIndex) {
        send(service.getPlayAction(), trackIndex);
    }

    /**
     * Returns String.valueOf the extra from the last matching broadcast, so an int arrives as
     * "4000" and a missing extra as "null".
     */
    private String extra(String action, String name) {
        String value = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PACKAGE_NAME + ".broadcast." + action)) {
                value = String.valueOf(intent.getExtras().get(PACKAGE_NAME + ".extra." + name));
            }
        }
        return value;
    }

    private void playToEnd() {
        // 11 s of fake time passes the 10000 ms duration, so the completion handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    @Test
    public void playAnAssetTrack() {
        play(0);
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals("Asset", extra("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals("Asset", service.getNowPlayingText());
        assertEquals(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(10000, service.getDuration());
    }

    @Test
    public void pausePlayAgainAndStop() {
        play(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        send(service.getPauseAction(), -1);
        // Two seconds of play give 2000 ms; the second that passes while paused does not add to
        // it.
        assertEquals(2000, service.getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        play(1);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states);
        assertEquals(2000, service.getCurrentPosition());
        // Track 1 is remote, so it counts as streaming, while the asset track does not.
        assertTrue(service.isStreaming());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousFollowThePlayOrder() {
        play(0);
        send(service.getNextAction(), -1);
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        send(service.getPreviousAction(), -1);
        // From index 1, the first previous goes to 0 and the second wraps to the last track, 2.
        send(service.getPreviousAction(), -1);
        assertEquals(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        final Set<AudioItem> played = new HashSet<>();
        // In shuffle order, three nexts visit three different items, each matching the playlist's
        // current item.
        for (int i = 0; i < 3; i++) {
            send(service.getNextAction(), -1);
            assertEquals(playlist.getCurrentItem(), service.getCurrentItem());
            played.add(service.getCurrentItem());
        }
        assertEquals(3, played.size());
    }

    @Test
    public void aTrackEndMovesOnAsTheRepeatModeSays() {
        play(0);
        playToEnd();
        assertEquals(playlist.getItem(1), service.getCurrentItem());

        // ONE_TRACK replays item 1, ALL_TRACKS wraps from 2 to 0, and OFF stops after the last
        // track.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playToEnd();
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        playToEnd();
        assertEquals(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        playToEnd();
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotBePreparedIsTriedAgainThenReported() {
        // Preparing LIVE now throws; the states show one attempt and two retries before Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("unreachable"));
        play(2);
        assertEquals(List.of("Preparing", "Preparing", "Preparing", "Stopped"), states);
        assertEquals("Unable to play Live", extra("ERROR", "ERROR_MESSAGE"));
        assertEquals(AudioService.State.Stopped, playlist.playerState);

        // A player error while preparing is retried; the retry plays.
        service.retryCount = 0;
        service.onStartCommand(
                new Intent(service.getPlayAction()).putExtra(PACKAGE_NAME + ".extra.TRACK_INDEX", 1), 0, 1);
        shadowPlayer.invokeErrorListener(1, -1004);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(0, service.retryCount);
    }

    @Test
    public void seekToMovesThePositionTheScreenReads() {
        play(0);
        service.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, service.getCurrentPosition());
        // The seek broadcast's extra is compared as its string form.
        assertEquals("4000", extra("POSITION_CHANGED", "SEEK_POSITION"));
    }
}
