/*
 * Tests ItemPicker, which reads a Shoutcast status page for a stream URL, and MetadataFetchTask
 * and AssetMetadataTask, which read tags through MediaMetadataRetriever. Each AsyncTask's
 * background work runs inline because the paused shadow's executor is replaced, and idling the
 * main looper then delivers the results to the callbacks. Status pages come from real HttpServer
 * instances on ephemeral localhost ports, stopped after each test. Tags come from
 * ShadowMediaMetadataRetriever entries registered for each data source, keyed exactly as the tasks
 * open them.
 */
package com.mivorio.dev842139.app956582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The track-info tasks: a stream's Shoutcast status from a status page, a file's or asset's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private final List<HttpServer> servers = new ArrayList<>();

    /** What an ItemPicker callback was told, in order. */
    private static final class Answers implements ItemPicker.Callback {
        final List<String> errors = new ArrayList<>();
        ShoutcastInfo info;

        @Override
        public void onInfoReceived(ShoutcastInfo info) {
            this.info = info;
        }

        @Override
        public void onError(String url, int errorCode) {
            // Each error is stored as "url code", matching the strings the tests build.
            errors.add(url + " " + errorCode);
        }
    }

    @Before
    public void runTasksInline() {
        // Runs doInBackground on the calling thread; the result is still posted to the main
        // looper, which is why pick idles it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** A server on a free localhost port answering /7.html with the page, or 404 when it is null. */
    private int startServer(final String statusPage) throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Only a request for /7.html on a server with a page gets a body; a null page or any
            // other path answers 404 with no body. Since the stream URLs end in /stream or /, a
            // pass shows the picker asks for /7.html on the stream's host and port.
            byte[] body = statusPage != null && exchange.getRequestURI().getPath().equals("/7.html")
                    ? statusPage.getBytes("UTF-8") : new byte[0];
            // A length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    private static Answers pick(String url) {
        Answers answers = new Answers();
        new ItemPicker(answers).execute(url);
        // Delivers onInfoReceived and onError, which were posted when the inline task finished.
        ShadowLooper.idleMainLooper();
        return answers;
    }

    @Test
    public void streamStatusComesFromTheStatusPageOfTheStreamsServer() throws Exception {
        // The first six comma-separated fields are read as current listeners, status, peak, max,
        // unique and bitrate (3,1,7,32,5,128); the title keeps its own comma, so splitting stops
        // after six fields.
        int port = startServer("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "3,1,7,32,5,128,Artist - Song, live</body></html>");

        Answers answers = pick("http://localhost:" + port + "/stream");

        ShoutcastInfo info = answers.info;
        assertEquals(0, answers.errors.size());
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(7, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live", info.getSongTitle());
    }

    @Test
    public void aFailedFetchReportsItsCodeThenTheEmptyStatus() throws Exception {
        // Starting and then stopping a server yields a local port that nothing is listening on,
        // which gives a connection error.
        int closedPort = startServer(null);
        servers.remove(0).stop(0);
        String unreachable = "http://localhost:" + closedPort + "/stream";
        // This page answers /7.html with 200 but has no comma fields, so it is ERROR_NO_STATUS
        // rather than an HTTP error.
        String notShoutcast = "http://localhost:" + startServer("<html><body>It works</body></html>") + "/";
        // This server answers 404 for /7.html, which gives ERROR_HTTP.
        String noStatusPage = "http://localhost:" + startServer(null) + "/";

        Answers down = pick(unreachable);
        Answers other = pick(notShoutcast);
        Answers missing = pick(noStatusPage);

        assertEquals(unreachable + " " + ItemPicker.ERROR_CONNECTION, down.errors.get(0));
        // After onError, onInfoReceived still arrives with the one shared empty instance, so
        // callers always get info, even after a failure.
        assertSame(ShoutcastInfo.empty(), down.info);
        assertEquals(notShoutcast + " " + ItemPicker.ERROR_NO_STATUS, other.errors.get(0));
        assertSame(ShoutcastInfo.empty(), other.info);
        assertEquals(noStatusPage + " " + ItemPicker.ERROR_HTTP, missing.errors.get(0));
        assertSame(ShoutcastInfo.empty(), missing.info);
    }

    @Test
    public void metadataTasksReadTheTagsOfARemoteFileAndOfAnAsset() throws Exception {
        String url = "http://localhost:8765/music/track.mp3";
        // The key must equal what the task passes to setDataSource: the URL with an empty header
        // map.
        DataSource remote = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("tone_a.wav");
        // The asset is keyed by descriptor, offset and length from the same AssetFileDescriptor
        // that is handed to the task.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        final TrackInfo[] results = new TrackInfo[2];

        new MetadataFetchTask(trackInfo -> results[0] = trackInfo).execute(url);
        new AssetMetadataTask(trackInfo -> results[1] = trackInfo).execute(afd);
        ShadowLooper.idleMainLooper();

        assertEquals("Song", results[0].title);
        assertEquals("Band", results[0].artist);
        assertEquals("Record", results[0].album);
        assertEquals("1999", results[0].year);
        assertEquals("Tone", results[1].title);
        // No artist was registered for the asset, so the field stays null rather than becoming an
        // empty string.
        assertNull(results[1].artist);
        assertEquals("2020", results[1].year);
    }

    @Test
    public void anUnreadableFileGivesNoTrackInfo() {
        String url = "http://localhost:8765/music/broken.mp3";
        // setDataSource on this URL throws, as it would for a file that is not audio.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
                new IllegalArgumentException("not audio"));
        // The slot starts non-null, so a null afterwards proves that the callback ran and was
        // given null.
        final TrackInfo[] result = {new TrackInfo()};

        new MetadataFetchTask(trackInfo -> result[0] = trackInfo).execute(url);
        ShadowLooper.idleMainLooper();

        assertNull(result[0]);
    }
}
