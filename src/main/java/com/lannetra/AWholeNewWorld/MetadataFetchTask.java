/*
 * Fetches and parses a stream server's 7.html page on a worker thread, filling the url and handled
 * fields that LoadTask passes to its listener. A bad status, a short body or an unparsable number
 * marks the server as unhandled, but a network failure does not.
 */
package com.lannetra.AWholeNewWorld;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's details from its SHOUTcast server's 7.html page, whose body is
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
class MetadataFetchTask extends LoadTask<String> {

    MetadataFetchTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // url is set before any network access, so the listener gets the address even when the
        // fetch fails.
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // The server sends the page, not the stream, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    handled = false;
                    return TrackMetadata.empty();
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                // fromHtml strips the page's tags, and the split limit of 7 keeps commas inside
                // the title, so "1,1,5,100,3,128,Song, Live" gives the title "Song, Live".
                String[] fields = Html.fromHtml(body.toString("UTF-8")).toString().trim().split(",", 7);
                if (fields.length < 7) {
                    handled = false;
                    return TrackMetadata.empty();
                }
                TrackMetadata metadata = new TrackMetadata();
                metadata.currentListeners = Integer.parseInt(fields[0].trim());
                metadata.streamStatus = Integer.parseInt(fields[1].trim());
                metadata.peakListeners = Integer.parseInt(fields[2].trim());
                metadata.maxListeners = Integer.parseInt(fields[3].trim());
                metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
                metadata.bitrate = Integer.parseInt(fields[5].trim());
                // The title is the only field that is not trimmed.
                metadata.songTitle = fields[6];
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (NumberFormatException e) {
            handled = false;
        } catch (IOException e) {
            // An unreachable server may answer later, so the stream is not marked as bad.
            e.printStackTrace();
        }
        return TrackMetadata.empty();
    }
}
