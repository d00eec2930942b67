/*
 * Runs the track-info background tasks against a loopback HTTP server and Robolectric's metadata
 * retriever shadow. It checks the single listener call each task makes, with the URL, the
 * TrackMetadata and a handled flag. MetadataFetchTask parses a stream server's /7.html page, while
 * AssetFdLoadTask and StreamInfoTask read artist, album and year from a file descriptor or a URL.
 * run waits for the background result, then idles the main looper, where the result reaches the
 * listener. The last test cancels between those two steps and expects no call.
 */
package com.lannetra.AWholeNewWorld;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private HttpServer server;
    private String stream;
    /**
     * volatile because the server's handler thread reads these after the test thread writes them.
     */
    private volatile int status;
    private volatile String page;
    /** Each listener call: url, metadata, handled. */
    private final List<Object[]> calls = new ArrayList<>();
    private final LoadTask.Listener listener = (url, metadata, handled) -> calls.add(new Object[]{url, metadata, handled});

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served; the parsed fields in the first test show that MetadataFetchTask
        // fetches this page from the stream's host and port.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The stream's own path is not served; only its host and port matter to the fetch.
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the task to its end as the screens do, and returns its one listener call. */
    @SafeVarargs
    private final <P> Object[] run(LoadTask<P> task, P... params) throws Exception {
        // get() waits for the background work; the listener call then arrives by idling the main
        // looper.
        task.execute(params).get();
        shadowOf(getMainLooper()).idle();
        // Each task must call the listener exactly once; removing the call leaves the list empty
        // for the next run.
        assertEquals(1, calls.size());
        return calls.remove(0);
    }

    private Object[] fetch(int code, String body) throws Exception {
        // Set before the task starts, so the handler sends this code and page.
        status = code;
        page = body;
        return run(new MetadataFetchTask(listener), stream);
    }

    @Test
    public void liveStreamGivesItsSevenHtmlFields() throws Exception {
        // Seven comma-separated fields, read in order as current listeners, stream status, peak,
        // max and unique listeners, bitrate and song title.
        Object[] call = fetch(200, "<html><body>12,1,20,100,9,128,Song A</body></html>");
        assertEquals(stream, call[0]);
        assertTrue((Boolean) call[2]);
        TrackMetadata metadata = (TrackMetadata) call[1];
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.streamStatus);
        assertEquals(20, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Song A", metadata.getSongTitle());
    }

    @Test
    public void serverWithoutSevenHtmlLeavesTheResultUnhandled() throws Exception {
        for (Object[] call : new Object[][]{fetch(404, "Not Found"),
                fetch(200, "<html><body>Welcome</body></html>"),
                fetch(200, "<html><body>a,b,c,d,e,f,g</body></html>")}) {
            assertEquals(stream, call[0]);
            // A 404, a page without seven fields, or non-numeric fields each give the shared empty
            // metadata instance and handled false.
            assertSame(TrackMetadata.empty(), call[1]);
            assertFalse((Boolean) call[2]);
        }
        // A server that cannot be reached may answer later: the stream is not marked.
        server.stop(0);
        // The server is stopped, so the code and body set here are never sent.
        Object[] call = fetch(200, "");
        assertSame(TrackMetadata.empty(), call[1]);
        assertTrue((Boolean) call[2]);
    }

    @Test
    public void filesGiveTheirArtistAlbumAndYear() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio539337/playlist_980404_799988_539337/morning.ogg");
        // Robolectric's retriever decodes nothing: the test gives what the file holds, as a device would.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1992");
        TrackMetadata metadata = (TrackMetadata) run(new AssetFdLoadTask(listener), asset)[1];
        assertEquals("Artist A", metadata.artist);
        // A key with no metadata comes back as an empty string, not null.
        assertEquals("", metadata.album);
        assertEquals("1992", metadata.year);
        // The task closes the descriptor once it has read it.
        assertFalse(asset.getFileDescriptor().valid());

        // Gives the server's track.wav path on the same host and port; metadata is registered for
        // this URL string.
        String remote = stream.replace(";stream.mp3", "track.wav");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album B");
        Object[] call = run(new StreamInfoTask(listener), remote);
        assertEquals(remote, call[0]);
        assertEquals("Album B", ((TrackMetadata) call[1]).album);

        // A file that cannot be read gives no details, and the dialog shows the item's own.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote), new IllegalArgumentException());
        // With the retriever throwing, the metadata passed on is null, unlike the shared empty
        // instance in the fetch test.
        assertNull(run(new StreamInfoTask(listener), remote)[1]);
    }

    @Test
    public void cancelledTaskCallsNoListener() throws Exception {
        status = 200;
        // A bare field list; this test checks only that no call is made, so how it would parse
        // does not matter.
        page = "12,1,20,100,9,128,Song A";
        MetadataFetchTask task = new MetadataFetchTask(listener);
        // The fetch is done, but its result has not reached the main thread yet.
        task.execute(stream).get();
        // Cancelled after the background result is ready but before the main looper runs.
        task.cancel(true);
        shadowOf(getMainLooper()).idle();
        // Cancelling suppresses delivery even of a fetch that has already finished.
        assertTrue(calls.isEmpty());
    }
}
