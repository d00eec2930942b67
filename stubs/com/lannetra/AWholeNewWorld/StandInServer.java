/*
 * Stand-in for the servers the playlists name (not part of the app): the podcast host, which
 * serves the feed and its audio files, and a SHOUTcast-like stream server, which streams one of
 * those files as the live stream and answers 7.html from its own live counts. Loopback only.
 * Start it with `java stubs/com/lannetra/AWholeNewWorld/StandInServer.java [media folder]`
 * (the folder defaults to stubs/media); the playlists' arrays name ports 18080 and 18000.
 */
package com.lannetra.AWholeNewWorld;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs two loopback HTTP servers that share one cached thread pool. The podcast side rebuilds the
 * feed and file responses from the media folder on every request. The stream side keeps each
 * listener's connection in a loop that writes about one second of the stream file per second. The
 * listeners list and peakListeners are shared between the stream threads and statistics(), so both
 * are touched only under the list's lock. Call start() after construction. stop() ends both
 * servers and interrupts the streams that are still running.
 */
public final class StandInServer {

    public static final int PODCAST_PORT = 18080;
    public static final int STREAM_PORT = 18000;
    static final int MAX_LISTENERS = 32;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File mediaDir;
    private final File streamFile;
    private final HttpServer podcast;
    private final HttpServer stream;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    /** The addresses of the listeners connected now, one entry per connection. */
    private final List<String> listeners = new ArrayList<>();
    private int peakListeners;

    public StandInServer(File mediaDir, String streamName, int podcastPort, int streamPort) throws IOException {
        this.mediaDir = mediaDir;
        this.streamFile = new File(mediaDir, streamName);
        final InetAddress loopback = InetAddress.getLoopbackAddress();
        podcast = HttpServer.create(new InetSocketAddress(loopback, podcastPort), 0);
        podcast.createContext("/feed.xml", this::serveFeed);
        podcast.createContext("/files/", this::serveFile);
        podcast.setExecutor(threads);
        stream = HttpServer.create(new InetSocketAddress(loopback, streamPort), 0);
        stream.createContext("/", this::serveStream);
        stream.setExecutor(threads);
    }

    public static void main(String[] args) throws IOException {
        final StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "stubs/media"),
                "episode-2.ogg", PODCAST_PORT, STREAM_PORT);
        server.start();
        System.out.println("Podcast host: http://127.0.0.1:" + server.getPodcastPort() + "/feed.xml; live stream: http://127.0.0.1:"
                + server.getStreamPort() + "/; (Ctrl-C stops)");
    }

    public void start() {
        podcast.start();
        stream.start();
    }

    public void stop() {
        podcast.stop(0);
        stream.stop(0);
        threads.shutdownNow();
    }

    public int getPodcastPort() {
        return podcast.getAddress().getPort();
    }

    public int getStreamPort() {
        return stream.getAddress().getPort();
    }

    /** An RSS 2.0 feed with an episode for each audio file of the media folder. */
    private void serveFeed(HttpExchange exchange) throws IOException {
        final String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>A Whole New World Podcast</title><description>Spoken episodes from the stand-in podcast host</description>"
                + "<author>A Whole New World</author><language>en</language><category>Talk</category>\n");
        for (File file : audioFiles()) {
            final byte[] audio = Files.readAllBytes(file.toPath());
            xml.append(String.format(Locale.US, "<item><title>%s</title><description>%s, %.1f seconds</description>"
                            + "<enclosure url=\"%s%s\" length=\"%d\" type=\"audio/ogg\"/><guid>%4$s%5$s</guid></item>\n",
                    titleOf(file), titleOf(file), durationSeconds(audio), base, file.getName(), audio.length));
        }
        send(exchange, 200, "application/rss+xml", xml.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** An audio file of the media folder, or the byte range of it that a player asks for. */
    private void serveFile(HttpExchange exchange) throws IOException {
        final File file = new File(mediaDir, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile() || !file.getParentFile().equals(mediaDir)) {
            send(exchange, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        final byte[] audio = Files.readAllBytes(file.toPath());
        final String range = exchange.getRequestHeaders().getFirst("Range");
        final Matcher matcher = range == null ? null : RANGE.matcher(range);
        // A start at or past the end, a suffix range such as bytes=-500, or a request for several
        // ranges falls through to the whole file with status 200, never 416.
        if (matcher != null && matcher.matches() && Integer.parseInt(matcher.group(1)) < audio.length) {
            final int from = Integer.parseInt(matcher.group(1));
            final int to = matcher.group(2).isEmpty() ? audio.length - 1 : Math.min(Integer.parseInt(matcher.group(2)), audio.length - 1);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + audio.length);
            send(exchange, 206, "audio/ogg", Arrays.copyOfRange(audio, from, to + 1));
        } else {
            send(exchange, 200, "audio/ogg", audio);
        }
    }

    /** 7.html: the live counts; any other path: the live stream, the stream file over and over at its own pace. */
    private void serveStream(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().endsWith("7.html")) {
            send(exchange, 200, "text/html", ("<html><body>" + statistics() + "</body></html>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        final String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            if (!streamFile.isFile() || listeners.size() >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "no stream\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try (OutputStream out = exchange.getResponseBody()) {
            final byte[] audio = Files.readAllBytes(streamFile.toPath());
            final int bytesPerSecond = (int) Math.max(1, audio.length / durationSeconds(audio));
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.getResponseHeaders().set("icy-name", titleOf(streamFile));
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate(audio)));
            // The Icy-MetaData request header is ignored, so, unlike SHOUTcast, no icy-metaint
            // header or in-stream title blocks are ever sent. Players get the title only from
            // icy-name and 7.html.
            exchange.sendResponseHeaders(200, 0);
            for (int offset = 0; ; offset = (offset + bytesPerSecond) % audio.length) {
                out.write(audio, offset, Math.min(bytesPerSecond, audio.length - offset));
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the server stops.
        } finally {
            synchronized (listeners) {
                listeners.remove(address);
            }
        }
    }

    /** SHOUTcast's 7.html fields: current listeners, stream status, peak, maximum and unique listeners, bitrate, song title. */
    String statistics() throws IOException {
        final boolean online = streamFile.isFile();
        final byte[] audio = online ? Files.readAllBytes(streamFile.toPath()) : null;
        synchronized (listeners) {
            return listeners.size() + "," + (online ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + listeners.stream().distinct().count() + "," + (online ? bitrate(audio) : 0) + ","
                    + (online ? titleOf(streamFile) : "");
        }
    }

    private List<File> audioFiles() {
        final File[] files = mediaDir.listFiles((dir, name) -> name.endsWith(".ogg"));
        final List<File> sorted = new ArrayList<>(Arrays.asList(files != null ? files : new File[0]));
        sorted.sort(null);
        return sorted;
    }

    /** "episode-1.ogg" gives "Episode 1". */
    private static String titleOf(File file) {
        final String name = file.getName().replaceFirst("\\.[^.]*$", "").replace('-', ' ');
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static int bitrate(byte[] ogg) {
        return (int) Math.round(ogg.length * 8 / durationSeconds(ogg) / 1000);
    }

    /**
     * An Ogg Vorbis file's length in seconds: the last page's granule position (its sample count)
     * over the sample rate of the first page's identification header; 1 for a file without them.
     */
    static double durationSeconds(byte[] ogg) {
        final ByteBuffer bytes = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN);
        if (ogg.length < 44 || bytes.getInt(0) != 0x5367674f) {
            return 1;
        }
        final int rate = bytes.getInt(27 + (ogg[26] & 0xff) + 12);
        for (int page = ogg.length - 27; page >= 0; page--) {
            if (bytes.getInt(page) == 0x5367674f) {
                final long samples = bytes.getLong(page + 6);
                return rate > 0 && samples > 0 ? (double) samples / rate : 1;
            }
        }
        return 1;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        final boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }
}
