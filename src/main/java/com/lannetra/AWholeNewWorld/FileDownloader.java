/*
 * Runs HTTP downloads as a started service with one worker thread and one cancel flag per source
 * address. onStartCommand runs on the main thread and either raises the flag of a known download
 * or starts a worker, counting workers in a field touched only on that thread. Each worker streams
 * to a .part file, renames it over the target and announces every step through reply. The service
 * stops once the last worker reports back.
 */
package com.lannetra.AWholeNewWorld;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, each request on its own thread. The file is written
 * beside TO_PATH and moved there when complete. Every step is answered with a local broadcast
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carries the request's extras.
 * The action CANCEL stops the running or waiting download of FROM_URI.
 */
public class FileDownloader extends Service
{
    private static final String
            PREFIX = "com.example.AWholeNewWorld.FileDownloader.broadcast.",
            EXTRA = "com.example.AWholeNewWorld.extra.";

    /**
     * Maps each source address to its cancel flag, and a key is present while that download runs,
     * so a second request for the same address is ignored until download() removes it.
     */
    private final Map<String, AtomicBoolean> downloads = new ConcurrentHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts workers that were started and have not finished; it is changed only on the main
     * thread, so it needs no lock.
     */
    private int running;

    /**
     * Broadcasts the action with the extras of the request it answers.
     */
    static Intent reply(Context context, String action, Intent request)
    {
        // putExtras copies the request's extras, so listeners can tell which request a broadcast
        // answers.
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        String key = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if ("com.example.AWholeNewWorld.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            AtomicBoolean cancel = downloads.get(key);
            if (cancel != null) {
                cancel.set(true);
            }
        } else if (key != null && !downloads.containsKey(key)) {
            final AtomicBoolean cancel = new AtomicBoolean();
            downloads.put(key, cancel);
            // The worker is counted before its thread starts, so the stopSelf(startId) check below
            // already sees it running.
            running++;
            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    download(intent, cancel);
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (--running == 0) {
                                stopSelf();
                            }
                        }
                    });
                }
            }).start();
        }
        // A request that starts nothing, such as a cancel or a duplicate, stops the service when
        // no worker runs; stopSelf(startId) does nothing if a newer start request has arrived.
        if (running == 0) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    private void download(Intent request, AtomicBoolean cancel)
    {
        String from = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        File part = new File(target.getPath() + ".part");
        String result = "DOWNLOADED";
        HttpURLConnection connection = null;
        reply(this, PREFIX + "DOWNLOADING", request);
        try {
            // An existing target is kept unless the request asks to overwrite, and in that case
            // the result is DOWNLOADED without any network access.
            if (!target.exists() || request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
                connection = (HttpURLConnection) new URL(from).openConnection();
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // Any status other than 200 becomes an ERROR broadcast through the IOException
                // handler.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " " + from);
                }
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared: for "Audio/MPEG; charset=x" the lookup is
                // "audio/mpeg", so the refused list must hold lower-case types.
                if (type != null && refused != null &&
                        refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    throw new IOException("Unacceptable content type " + type + " " + from);
                }
                // getContentLength gives -1 when the server sends no length, and that value goes
                // out as TOTAL_BYTES.
                long total = connection.getContentLength();
                long done = 0;
                // Starting at 0 means the first chunk always sends a PROGRESS broadcast, and later
                // ones go out at most every 500 ms.
                long shown = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    int n;
                    // The flag is checked before every read, so a cancel takes effect after at
                    // most one 16 KB chunk or one blocking read.
                    while (!cancel.get() && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        if (now - shown >= 500) {
                            shown = now;
                            Intent progress = new Intent(request)
                                    .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                    .putExtra(EXTRA + "TOTAL_BYTES", total);
                            reply(this, PREFIX + "PROGRESS", progress);
                        }
                    }
                } finally {
                    in.close();
                    out.close();
                }
                // A cancelled download never replaces the target, and its .part file is removed in
                // the finally block.
                if (cancel.get()) {
                    result = "CANCELLED";
                } else if (!part.renameTo(target)) {
                    throw new IOException("Unable to write " + target);
                }
            }
        } catch (IOException e) {
            result = "ERROR";
            // A copy of the request carries the error text, so the ERROR broadcast still has the
            // request's extras.
            request = new Intent(request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful rename the .part file no longer exists, so this only cleans up
            // cancelled or failed attempts.
            part.delete();
            // Removing the key lets a later request for the same address start a new download.
            downloads.remove(from);
        }
        reply(this, PREFIX + result, request);
    }
}
