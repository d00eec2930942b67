/*
 * Robolectric tests of the audio cache service. Each test creates a service controller, takes the
 * service instance from its binder, and drives it with action intents or direct calls. The helper
 * services the cache service queues (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater) are then built and started by hand from the recorded intents, because
 * Robolectric records started services instead of running them. A loopback HttpServer supplies the
 * download bodies, and one local broadcast receiver collects every status broadcast into a list
 * that the checks search. waitFor pumps the main looper while the background threads finish.
 */
package com.lannetra.AWholeNewWorld;

import static com.lannetra.AWholeNewWorld.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Jobs of AudioCacheService, run through its intents and binder against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * A 40000-byte body; setUp sets one byte to a nonzero value, so a file of the same length
     * holding only zeros fails the byte comparison.
     */
    private static final byte[] AUDIO = new byte[40000];
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every controller made by start() is kept so that tearDown destroys it; a test that destroys
     * one itself removes it first, so no controller is destroyed twice.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Holds the second half of /slow.mp3 until the cancel test counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        AUDIO[7] = 42;
        // Port 0 lets the system choose a free port, which url() reads back; the backlog of 0
        // means the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", ex -> send(ex, "audio/mpeg", AUDIO));
        server.createContext("/page.mp3", ex -> send(ex, "text/html", "<html/>".getBytes()));
        // Declares 80000 bytes but sends only the first 40000, then blocks for up to 10 s, so the
        // download stays in DOWNLOADING long enough to be cancelled.
        server.createContext("/slow.mp3", ex -> {
            ex.sendResponseHeaders(200, 2 * AUDIO.length);
            ex.getResponseBody().write(AUDIO);
            ex.getResponseBody().flush();
            try {
                release.await(10, TimeUnit.SECONDS);
                ex.getResponseBody().write(AUDIO);
            } catch (Exception e) {
                // the client went away
            }
            // Runs on every path, so the exchange is closed even when the second write fails.
            ex.close();
        });
        server.start();
        // One filter for every status action; the default category is added because a filter
        // matches only when it holds every category the intent carries.
        IntentFilter filter = new IntentFilter(BROADCAST_STATUS_CHANGE);
        for (String action : new String[] {BROADCAST_ERROR, BROADCAST_SAVED, BROADCAST_LOADED,
                BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_DELETED, BROADCAST_ALREADY_IN_CACHE}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // This instance belongs to the controller at services index 0, which the tests use to send
        // intents.
        service = bind(start());
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The length given here must equal the bytes written next, or the response is cut short or
        // left open.
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private ServiceController<AudioCacheService> start() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller;
    }

    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // onBind returns a ServiceBinder, and the instance is read from its serviceReference.
        return (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(null)).serviceReference.get();
    }

    /** The next intent that started the given service, dropping others; null if none. */
    private Intent started(Class<?> cls) {
        // getNextStartedService removes each intent it returns, so intents for other classes
        // skipped here are gone for later calls.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the service that the next matching intent starts, as the system would. */
    private <T extends Service> ServiceController<T> run(Class<T> cls) {
        Intent intent = started(cls);
        assertNotNull(cls.getSimpleName() + " not started", intent);
        // Delivers the recorded intent with flags 0 and start id 1.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s, before failing. The looper is idled before each
        // check so broadcasts posted to the main thread are delivered first.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private Intent last(String action) {
        Intent found = null;
        // Scans the whole list, so the latest intent with the action wins; the result is null when
        // none arrived.
        for (Intent intent : received) {
            found = action.equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    private void download() throws InterruptedException {
        run(FileDownloader.class);
        // An ERROR also ends the wait, so refused downloads return here instead of timing out.
        waitFor(() -> last(BROADCAST_DOWNLOADED) != null || last(BROADCAST_ERROR) != null);
    }

    @Test
    public void downloadLandsInCacheAndAutoplays() throws Exception {
        String key = url("/song.mp3");
        // The check at the end expects the application's first recorded broadcast to be this PLAY
        // intent, sent once the download finishes.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        services.get(0).withIntent(new Intent("com.exampledev.AWholeNewWorld.AudioCache.action.DOWNLOAD")
                .putExtra("com.exampledev.AWholeNewWorld.extra.FROM_URI", key)
                .putExtra("com.exampledev.AWholeNewWorld.extra.AUTOPLAY", true)
                .putExtra("com.exampledev.AWholeNewWorld.extra.AUTOPLAY_INTENT", play)).startCommand(0, 1);
        download();

        Intent downloading = last(BROADCAST_DOWNLOADING);
        Intent done = last(BROADCAST_DOWNLOADED);
        // DOWNLOADING must come before DOWNLOADED in the received list.
        assertTrue(received.indexOf(downloading) < received.indexOf(done));
        assertEquals(key, done.getStringExtra(EXTRA_FROM_URI));
        File file = new File(done.getStringExtra(EXTRA_TO_PATH));
        assertEquals(file.getPath(), downloading.getStringExtra(EXTRA_TO_PATH));
        assertEquals(AudioCacheMap.getCacheDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).status);
        assertTrue(service.getItem(key).downloaded);
        // The service leaves the foreground once the download ends.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cachedKeyIsNotFetchedAgainAndRefusedAnswersAreErrors() throws Exception {
        String key = url("/song.mp3");
        service.download(key);
        download();
        // Cleared so the check below sees only the broadcasts caused by the second request.
        received.clear();
        // The call returns true for a cached key even though nothing is fetched; the null
        // started() result shows that no downloader was queued.
        assertTrue(service.download(key));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(service.getPath(key), last(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        assertNull(started(FileDownloader.class));
        assertTrue(shadowOf(service).isForegroundStopped());

        // /page.mp3 answers text/html, and /missing.mp3 has no context, so the server answers 404.
        // Both must end in ERROR and leave no file.
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            received.clear();
            assertTrue(service.download(url(path)));
            download();
            assertNull(last(BROADCAST_DOWNLOADED));
            assertEquals(CacheItem.Status.ERROR, service.getItem(url(path)).status);
            assertFalse(new File(service.getPath(url(path))).exists());
        }

        // With no active network, download returns false and queues nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(url("/other.mp3")));
        assertNull(started(FileDownloader.class));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheDownloadAndKeepsNoFile() throws Exception {
        String key = url("/slow.mp3");
        service.download(key);
        // The controller is kept so that the cancel intent queued by cancelDownload reaches the
        // same running downloader, with start id 2.
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        waitFor(() -> service.getItem(key).status == CacheItem.Status.DOWNLOADING);
        service.cancelDownload(key);
        downloader.withIntent(started(FileDownloader.class)).startCommand(0, 2);
        // Lets the blocked handler go on, so the downloader's read ends and the cancel can
        // complete.
        release.countDown();
        waitFor(() -> service.getItem(key).status == CacheItem.Status.CANCELLED);
        String path = service.getPath(key);
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part file may remain.
        assertFalse(new File(path + ".part").exists());
        assertFalse(service.isInCache(key));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String key = url("/song.mp3");
        // Naming the cache file lets the map be fetched through the static getMap after the
        // service is destroyed.
        service.selectFile("d7.dat");
        service.download(key);
        download();
        File file = new File(service.getPath(key));
        assertTrue(file.exists());
        services.get(0).withIntent(new Intent("com.exampledev.AWholeNewWorld.AudioCache.action.DELETE")
                .putExtra("com.exampledev.AWholeNewWorld.extra.FROM_URI", key)).startCommand(0, 2);
        // The service is gone before the delete ends; the entry is reset in its map all the same.
        services.remove(0).destroy();
        waitFor(() -> last(BROADCAST_DELETED) != null);
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, AudioCacheService.getMap("d7.dat").getStatus(key));
        assertFalse(AudioCacheService.getMap("d7.dat").getItem(key).downloaded);
    }

    @Test
    public void savedMapLoadsMergesAndSwitches() throws Exception {
        String key = url("/a.mp3"), other = url("/b.mp3");
        service.setDownloaded(key, true);
        service.setCount(key, 1234);
        services.get(0).withIntent(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "t5.dat")).startCommand(0, 1);
        // Separates the status change below from the save request just queued; the only-if-changed
        // save must still treat the change as unsaved.
        Thread.sleep(5);
        service.setStatus(key, CacheItem.Status.PAUSED);
        run(AudioCacheSaver.class);
        waitFor(() -> last(BROADCAST_SAVED) != null);
        // A change made while the save was under way still counts as unsaved.
        services.get(0).withIntent(new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "t5.dat")
                .putExtra(EXTRA_ONLY_IF_CHANGED, true)).startCommand(0, 2);
        // A queued saver shows that the change was seen as unsaved.
        assertNotNull(started(AudioCacheSaver.class));
        // Clears the kept map for t5.dat, so the fresh service has to read it from disk.
        AudioCacheService.putMap("t5.dat", null);
        services.remove(0).destroy();

        ServiceController<AudioCacheService> controller = start();
        AudioCacheService fresh = bind(controller);
        controller.withIntent(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "t5.dat")).startCommand(0, 1);
        fresh.selectFile("t5.dat");
        run(AudioCacheLoader.class);
        waitFor(() -> last(BROADCAST_LOADED) != null);
        CacheItem item = fresh.getItem(key);
        assertEquals(CacheItem.Status.PAUSED, item.status);
        assertTrue(item.downloaded);
        assertEquals(1234, item.count);

        // A map written straight to old5.dat. The loader merges it and then deletes the file,
        // which the wait below watches for.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus(other, CacheItem.Status.DOWNLOADED);
        old.write(app.getFileStreamPath("old5.dat"));
        fresh.loadAndMerge("old5.dat");
        run(AudioCacheLoader.class);
        waitFor(() -> !app.getFileStreamPath("old5.dat").exists());
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getItem(other).status);
        assertTrue(fresh.hasItem(key));
        // The file is gone, so a second merge queues no loader.
        fresh.loadAndMerge("old5.dat");
        assertNull(started(AudioCacheLoader.class));

        // The new file starts empty. The saver that runs next writes t5.dat, the file selected
        // before the switch, holding both the loaded and the merged keys.
        fresh.selectFile("u5.dat");
        assertFalse(fresh.hasItem(key));
        received.clear();
        run(AudioCacheSaver.class);
        waitFor(() -> last(BROADCAST_SAVED) != null);
        assertEquals("t5.dat", last(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        AudioCacheMap saved = AudioCacheMap.read(app.getFileStreamPath("t5.dat"));
        assertTrue(saved.hasItem(key) && saved.hasItem(other));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String key = url("/song.mp3");
        service.selectFile("a6.dat");
        service.download(key);
        // The download is recorded while a6.dat is selected; the file switches to b6.dat before
        // the downloader runs.
        Intent download = started(FileDownloader.class);
        service.selectFile("b6.dat");
        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        // A one-element array lets the lambda store the intent it finds.
        Intent[] update = new Intent[1];
        waitFor(() -> (update[0] = started(AudioCacheUpdater.class)) != null);
        Robolectric.buildService(AudioCacheUpdater.class, update[0]).create().startCommand(0, 1);
        waitFor(() -> last(BROADCAST_DOWNLOADED) != null);

        // The result is written into a6.dat, not into the map selected now.
        AudioCacheMap recorded = AudioCacheMap.read(app.getFileStreamPath("a6.dat"));
        assertTrue(recorded.isInCache(key));
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.getStatus(key));
        assertTrue(new File(recorded.getPath(key)).exists());
        assertFalse(service.hasItem(key));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
