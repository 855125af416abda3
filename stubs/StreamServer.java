/*
 * STAND-IN: a small local stand-in for the remote stream server the app's playlists name. It is
 * not part of the app and not the real server; it exists so the app's remote entries
 * (http://localhost:<port>/...) can be played, expanded and queried on this machine.
 *
 * - serves a folder (default stubs/www): playlists (.m3u, .pls), a podcast feed (.xml) and audio
 *   files. In the text files, "http://localhost:8765" is replaced by this server's own address.
 * - /live streams an audio file of the folder as a live stream with icy headers: the file is
 *   sent over and over at the bitrate, until the client closes or a time limit is reached.
 * - /7.html answers like a Shoutcast server's status page, from this server's own state:
 *   CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE (listeners on /live now, 1 while serving,
 *   most listeners at once, the listener limit, distinct listener addresses, kbit/s, the title).
 *
 * Start by hand: java stubs/StreamServer.java [port] [folder]   (defaults: 8765 stubs/www)
 * No dependencies beyond the JDK (com.sun.net.httpserver).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves a folder over HTTP on a localhost port, routing /7.html to status, /live to live and all
 * else to file; the JDK picks the longest matching context, so the two special paths win over the
 * root. Handlers run on a cached pool of daemon threads, so several live streams can run at once,
 * sharing atomic listener counters and an address set guarded by its own lock. Construct, then
 * start; getPort reads the bound port, so port 0 yields the port the system chose.
 */
public class StreamServer {

    public static final int DEFAULT_PORT = 8765;
    private static final String ADDRESS_IN_FILES = "http://localhost:8765";

    private final File folder;
    private final HttpServer server;

    /** The file /live sends, its title, the bitrate in kbit/s and the listener limit. */
    private final String liveFile = "tone_a.wav";
    private final String songTitle = "Stand-in tone A";
    private final int bitrate = 128;
    private final int maxListeners = 32;
    /** A live stream ends after this many ms even if the client stays. */
    private final long liveLimitMillisecs;

    private final AtomicInteger currentListeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> uniqueListeners = new HashSet<>();

    public StreamServer(final int port, final File folder, final long liveLimitMillisecs) throws IOException {
        this.folder = folder;
        this.liveLimitMillisecs = liveLimitMillisecs;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            final Thread thread = new Thread(runnable, "StreamServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/7.html", this::status);
        server.createContext("/live", this::live);
        server.createContext("/", this::file);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void status(final HttpExchange exchange) throws IOException {
        final int unique;
        synchronized (uniqueListeners) {
            unique = uniqueListeners.size();
        }
        final String body = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + currentListeners.get() + ",1," + peakListeners.get() + "," + maxListeners + ","
                + unique + "," + bitrate + "," + songTitle + "</body></html>";
        send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
    }

    private void live(final HttpExchange exchange) throws IOException {
        final byte[] audio = Files.readAllBytes(new File(folder, liveFile).toPath());
        final int listeners = currentListeners.incrementAndGet();
        try {
            if (listeners > maxListeners) {
                send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            peakListeners.accumulateAndGet(listeners, Math::max);
            synchronized (uniqueListeners) {
                uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(liveFile));
            exchange.getResponseHeaders().set("icy-name", songTitle);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.getResponseHeaders().set("icy-pub", "0");
            // A real Shoutcast server can interleave title metadata when a client sends
            // Icy-MetaData: 1; this stub ignores that header and never sends icy-metaint.
            exchange.sendResponseHeaders(200, 0);
            final int bytesPerTenth = bitrate * 1000 / 8 / 10;
            final long end = System.currentTimeMillis() + liveLimitMillisecs;
            try (OutputStream out = exchange.getResponseBody()) {
                int offset = 0;
                while (System.currentTimeMillis() < end) {
                    int left = bytesPerTenth;
                    while (left > 0) {
                        final int count = Math.min(left, audio.length - offset);
                        out.write(audio, offset, count);
                        left -= count;
                        offset = (offset + count) % audio.length;
                    }
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (final IOException closedByClient) {
                // The listener went away.
            } catch (final InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        } finally {
            currentListeners.decrementAndGet();
            exchange.close();
        }
    }

    private void file(final HttpExchange exchange) throws IOException {
        final String name = exchange.getRequestURI().getPath().substring(1);
        final File file = new File(folder, name);
        if (name.isEmpty() || name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (name.endsWith(".m3u") || name.endsWith(".pls") || name.endsWith(".xml")) {
            body = new String(body, StandardCharsets.UTF_8)
                    .replace(ADDRESS_IN_FILES, "http://localhost:" + getPort())
                    .getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, 200, contentType(name), body);
    }

    private static void send(final HttpExchange exchange, final int code, final String type, final byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(final String name) {
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        if (name.endsWith(".pls")) return "audio/x-scpls";
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".ogg")) return "audio/ogg";
        return "application/octet-stream";
    }

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final File folder = new File(args.length > 1 ? args[1] : "stubs/www");
        final StreamServer server = new StreamServer(port, folder, 10 * 60 * 1000L);
        server.start();
        System.out.println("Stream server stand-in on http://localhost:" + server.getPort() + "/ serving " + folder);
    }
}
