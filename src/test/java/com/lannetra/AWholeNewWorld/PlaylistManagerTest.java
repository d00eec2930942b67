/*
 * Drives both screens' playlist managers end to end. Each parameter names a screen; the matching
 * manager class is loaded by name, and its intents use that screen's action prefix. setUp starts a
 * loopback feed server, points the JVM's HTTP proxy at it, and registers a local receiver that
 * turns each manager broadcast into a short string. Each intent runs in a fresh Robolectric
 * IntentService, and the main looper is then idled so those strings arrive before assertions read
 * them. The managers' static current playlist and status are set and read through reflection and
 * outlive each service, which lets a load follow a save or an expansion.
 */
package com.lannetra.AWholeNewWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Both playlist managers, each through the intents its screen sends, with a feed on a loopback server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Served at /feed.xml. The channel image sits between the first and second item, the second
     * item has no title, and the third is video/mp4. The tests expect only the two audio/mpeg
     * enclosures to become tracks, so one feed track expands into two episodes.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Show</title><description>Feed</description><language>en</language><itunes:author>Ann</itunes:author>"
            + "<item><title>One</title><description>First</description><enclosure url=\"http://127.0.0.1:18080/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<image><title>Logo</title><url>http://127.0.0.1:18080/logo.png</url></image>"
            + "<item><description>Second</description><enclosure url=\"http://127.0.0.1:18080/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Video</title><enclosure url=\"http://127.0.0.1:18080/v.mp4\" type=\"video/mp4\"/></item>"
            + "</channel></rss>";
    /**
     * Extra names carry no screen name, so both managers read the same keys, while action and
     * broadcast names include the screen.
     */
    private static final String EXTRA = "com.exampledev.AWholeNewWorld.PlaylistManager.extra.";

    /**
     * Serves the feed, with 404 for other paths. The shipped playlist names the feed at
     * 127.0.0.1:18080; the JDK's proxy settings point that address at this server's port.
     */
    static HttpServer serve(CountDownLatch requested, CountDownLatch release) throws Exception {
        // Port 0 lets the system pick a free port, and the proxy properties below publish it.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single root context catches every path, so every request is counted and held, not only
        // the feed's.
        server.createContext("/", exchange -> {
            // Counted before blocking, so a test waiting on requested knows the request is in
            // flight while the reply is held back.
            requested.countDown();
            try {
                // Returns at once for a zero-count latch, which is the default; the cancel test
                // passes a latch of one, so the expansion stays blocked until tearDown releases
                // it.
                release.await();
            } catch (InterruptedException ignored) {
            }
            final byte[] body = FEED.getBytes("UTF-8");
            final boolean feed = exchange.getRequestURI().getPath().equals("/feed.xml");
            // A length of -1 tells HttpServer there is no body, so the 404 reply is empty; the
            // feed reply gives its exact byte count.
            exchange.sendResponseHeaders(feed ? 200 : 404, feed ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(feed ? body : new byte[0]);
            }
        });
        server.start();
        // These properties are JVM-wide, so every later HTTP connection that honours them goes to
        // this server until stop clears them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
        return server;
    }

    /**
     * Properties are cleared first so no later test is sent to a port that is about to close;
     * stop(0) does not wait for open exchanges.
     */
    static void stop(HttpServer server) {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        server.stop(0);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each string is the test-name suffix and also the prefix of a manager class and of its
        // action and broadcast names.
        return Arrays.asList(new Object[] {"Audio539218"}, new Object[] {"Audio539337"});
    }

    private final String screen;
    private final Class<? extends IntentService> manager;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Reaches zero on the first request of any path; only the cancel test waits on it.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Zero by default so the server answers immediately; the cancel test replaces it, and tearDown
     * then releases it.
     */
    private CountDownLatch release = new CountDownLatch(0);
    private HttpServer server;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String screen) throws Exception {
        this.screen = screen;
        // For example, Audio539337 loads Audio539337_PlaylistManager from this package.
        manager = (Class<? extends IntentService>) Class.forName("com.lannetra.AWholeNewWorld." + screen + "_PlaylistManager");
    }

    @Before
    public void setUp() throws Exception {
        // Started with the zero-count release, so feed requests in ordinary tests are answered
        // without delay.
        server = serve(requested, release);
        // Broadcast actions carry the screen name, so this receiver hears only the manager under
        // test.
        final String prefix = "com.exampledev.AWholeNewWorld." + screen + ".PlaylistManager.broadcast.";
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + action);
        }
        // Every category on an incoming intent must be in the filter, so this lets broadcasts sent
        // with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String status = intent.getStringExtra(EXTRA + "STATUS");
                // Stores the action suffix and any status; for example, PLAYLIST_NOT_LOADED with
                // status STALE becomes "PLAYLIST_NOT_LOADED STALE".
                broadcasts.add(intent.getAction().substring(prefix.length()) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees any handler still blocked on the latch so the server can stop and the expansion is
        // not left waiting.
        release.countDown();
        stop(server);
    }

    /**
     * Invokes the first declared method with this name and argument count, whatever its
     * visibility; invoke(null) means only static methods work. A lone null argument must be cast
     * to Object, or varargs receives a null array instead of one null element.
     */
    private Object call(String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : manager.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private Intent intent(String action, String filename) {
        // Explicit component plus a per-screen action, so only the tested manager handles it; the
        // file name resolves under the app's files directory, as the load test's File shows.
        return new Intent("com.exampledev.AWholeNewWorld." + screen + ".PlaylistManager.action." + action, null, app, manager)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expandIntent() {
        // Uses the Audio539218 arrays for both managers, so both expand the same seed; saving
        // afterwards is why a successful run broadcasts EXPANDED, then SAVED.
        return intent("EXPAND", "pl.json").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio539218_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio539218_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio539218_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio539218_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs the intent in a new service, which is then destroyed, and delivers the broadcasts. */
    private List<String> run(Intent intent) {
        // The same list is returned every time, so a caller must check it before the next run
        // clears it.
        broadcasts.clear();
        // handleIntent runs onHandleIntent on the test thread, so the work is finished before
        // destroy.
        final IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(manager, intent).create();
        service.handleIntent().destroy();
        // Local broadcasts are posted to the main looper; without idling, none would be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    private Playlist seed() {
        final Playlist.Builder builder = new Playlist.Builder(app).fromResources(app, R.array.Audio539218_track_files,
                R.array.Audio539218_track_titles, R.array.Audio539218_track_descriptions, R.array.Audio539218_track_types);
        // Set so the tests can check that id and asset folder survive into the expanded and
        // reloaded playlist.
        builder.id = screen;
        builder.assetFolder = "folder";
        return builder.build();
    }

    @Test
    public void expandSavesTheFeedsEpisodesAndLoadReadsThemBack() throws Exception {
        final Playlist seed = seed();
        // The manager expands its current static playlist, so that playlist must be set first.
        call("setCurrentPlaylist", seed);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent()));
        final Playlist expanded = (Playlist) call("getCurrentPlaylist");
        // Two seed tracks with the feed track replaced by its two audio episodes: 2 - 1 + 2 = 3.
        assertEquals(3, expanded.getCount());
        assertEquals("welcome.ogg", expanded.getItem(0).uri);
        assertEquals("http://127.0.0.1:18080/ep1.mp3", expanded.getItem(1).uri);
        assertEquals("One", expanded.getItem(1).title);
        // Episodes take the channel's itunes:author as their artist.
        assertEquals("Ann", expanded.getItem(1).artist);
        assertEquals(AudioItem.TrackType.REMOTE, expanded.getItem(2).trackType);
        // The channel image between the episodes leaves the untitled one untitled.
        assertEquals("", expanded.getItem(2).title);
        assertEquals("folder", expanded.assetFolder);
        assertEquals(screen, expanded.id);
        // AudioService is handed the expanded playlist; the one it was expanded from keeps its tracks.
        assertEquals(2, seed.getCount());
        assertEquals(PlaylistStatus.SAVED, call("getStatus", app));

        // Cleared so the load below must read pl.json rather than reuse the playlist in memory.
        call("setCurrentPlaylist", (Object) null);
        // 24 × 60 × 60 × 1000 = 86,400,000 ms; the file just saved is well inside that, so it
        // loads and the status is FRESH.
        final Intent load = intent("LOAD", "pl.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load));
        final Playlist loaded = (Playlist) call("getCurrentPlaylist");
        assertEquals(3, loaded.getCount());
        assertTrue(loaded.getItem(1).matches(expanded.getItem(1)));
        assertEquals("Ann", loaded.getItem(1).artist);
        assertEquals(expanded.getItem(2).uri, loaded.getItem(2).uri);
        assertEquals("folder", loaded.assetFolder);
        // AudioService fills in the title the feed left out from the file name.
        assertEquals("ep2.mp3", loaded.getItem(2).title);
        assertEquals(PlaylistStatus.FRESH, call("getStatus", app));

        final File file = new File(app.getFilesDir(), "pl.json");
        // Rewrites only the first timestamp to 0, making the saved file older than any positive
        // max age.
        Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8")
                .replaceFirst("\"timestamp\":\\d+", "\"timestamp\":0").getBytes("UTF-8"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(load));
        // putExtra changes the same intent; the assertion shows that a max age of 0 accepts the
        // aged file.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));

        try (FileOutputStream out = new FileOutputStream(file)) {
            // Truncated JSON, so parsing fails and the load reports ERROR_LOADING rather than
            // NOT_FOUND.
            out.write("{\"tracks\":".getBytes("UTF-8"));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load));
    }

    @Test
    public void loadReportsAMissingFileAndAnEmptyName() {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(intent("LOAD", "missing.json")));
        // An empty name is reported as an ERROR broadcast, not as PLAYLIST_NOT_LOADED like a
        // missing file.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run(intent("LOAD", "")));
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() throws Exception {
        call("setCurrentPlaylist", (Object) null);
        // With no playlist, the save fails, no file is written and the status keeps the failure.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(intent("SAVE", "pl.json")));
        assertEquals(PlaylistStatus.ERROR_SAVING, call("getStatus", app));
        assertTrue(!new File(app.getFilesDir(), "pl.json").exists());
    }

    @Test
    public void expandingWithAFailingFeedIsAnError() throws Exception {
        call("setCurrentPlaylist", seed());
        System.setProperty("http.proxyPort", "1"); // nothing listens there
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(expandIntent()));
        // The failed expansion leaves the current playlist as it was, with the feed track still at
        // index 1.
        assertEquals(AudioItem.TrackType.PODCAST, ((Playlist) call("getCurrentPlaylist")).getItem(1).trackType);
    }

    @Test
    public void cancelStopsAnExpansionAndTheStatusOutlivesTheService() throws Exception {
        // The server from setUp is replaced by one whose replies wait on a latch of one.
        stop(server);
        // Assigning the field as well means tearDown releases this latch.
        server = serve(requested, release = new CountDownLatch(1));
        call("setCurrentPlaylist", seed());
        // Built with no intent and only created, so intents can be fed through onStartCommand,
        // which hands them to the IntentService worker thread instead of running them here.
        final IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(manager, null).create();
        service.get().onStartCommand(expandIntent(), 0, 1);
        // Blocks until the manager has requested the feed, so the expansion is known to be in
        // progress when the flags are read.
        requested.await();
        assertTrue((Boolean) call("isExpanding", app));
        assertTrue((Boolean) call("isLoadingOrExpanding", app));
        assertTrue((Boolean) call("isSavingOrExpanding", app));

        // Sent while the expansion is still blocked on the held reply.
        service.get().onStartCommand(intent("CANCEL", null), 0, 2);
        // Polls for up to 200 × 50 ms = 10 s, idling the main looper each time so a posted
        // broadcast is recorded.
        for (int i = 0; i < 200 && broadcasts.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        service.destroy();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts);
        // Read after destroy, so the status is kept outside the service instance.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, call("getStatus", app));
        assertTrue(!(Boolean) call("isLoadingOrExpanding", app));
        // The cancelled expansion leaves the two-track seed as the current playlist.
        assertEquals(2, ((Playlist) call("getCurrentPlaylist")).getCount());
    }
}
