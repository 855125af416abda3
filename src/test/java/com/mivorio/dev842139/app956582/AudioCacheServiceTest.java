/*
 * Runs AudioCacheService through download, delete, cancel and error paths against an HTTP server
 * on a free local port, recording every cache broadcast and every non-cache service start in
 * `events` in order. Services are built with Robolectric controllers, either started with an
 * intent or bound, and `settle` repeatedly idles the main looper, hands queued intents to
 * IntentServices and idles their worker loopers until nothing is left. The in-memory index for
 * INDEX is cleared after each test and the server is stopped, so no state carries from one test to
 * the next.
 */
package com.mivorio.dev842139.app956582;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev842139.app956582.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The offline cache driven as the screens drive it, against a small HTTP server on localhost. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by actions, extras and class names; broadcast and extra keys are built from
     * it.
     */
    private static final String APP = "com.mivorio.dev842139.app956582.";
    private static final byte[] TRACK = "ID3 a small track".getBytes();
    /**
     * Index file name, also the key of the static in-memory index `putCacheMap` clears.
     */
    private static final String INDEX = "audio_cache.dat";

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * One entry per request, in order, so the test can check both the header sent and how many
     * requests were made.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    /**
     * `slowRequested` opens when the slow request reaches the server; `slowRelease` lets its
     * handler answer.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);

    /** The cache broadcasts and the non-cache services started, in order. */
    private final List<String> events = new ArrayList<>();
    /**
     * The action prefix is stripped, so "…AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED",
     * and a status extra is appended: "STATUS_CHANGE:QUEUED".
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getAction().substring((APP + "AudioCache.broadcast.").length());
            String status = intent.getStringExtra(APP + "extra.STATUS");
            events.add(status != null ? name + ":" + status : name);
        }
    };

    /**
     * Every controller built is kept so `tearDown` can destroy it.
     */
    private final List<ServiceController<AudioCacheService>> cacheServices = new ArrayList<>();
    /**
     * One instance per IntentService class, reused for later intents as Android would.
     */
    private final Map<Class<? extends Service>, Service> running = new HashMap<>();
    /**
     * Start ids grow across all services.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run inline on the calling thread, so their work is done before `execute`
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // /track.mp3 is audio, /page.mp3 an HTML page, /slow.mp3 waits for slowRelease, the rest 404.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            if (path.equals("/slow.mp3")) {
                slowRequested.countDown();
                try {
                    // Waits at most five seconds, so a test that never releases it cannot hang the
                    // server.
                    slowRelease.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            boolean audio = path.equals("/track.mp3") || path.equals("/slow.mp3");
            byte[] body = audio ? TRACK : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html");
            // /page.mp3 answers 200 with HTML, /track.mp3 and /slow.mp3 answer 200 with audio,
            // anything else 404 with the HTML body.
            exchange.sendResponseHeaders(audio || path.equals("/page.mp3") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Port 0 made the server pick a free port; `base` holds the one it got.
        base = "http://localhost:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String name : Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
              "CANCELLED", "DELETED", "LOADED", "SAVED", "ERROR")) {
            filter.addAction(APP + "AudioCache.broadcast." + name);
        }
        // Broadcasts carrying the default category match only if the filter lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Frees a slow handler still waiting, so stopping the server does not block.
        slowRelease.countDown();
        for (ServiceController<AudioCacheService> controller : cacheServices) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        AudioCacheService.putCacheMap(INDEX, null);
        server.stop(0);
    }

    // ---- helpers: start the services as Android would ----

    private AudioCacheService start(Intent intent) {
        ServiceController<AudioCacheService> controller =
              Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, ++startId);
        cacheServices.add(controller);
        return controller.get();
    }

    private AudioCacheService bind() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        cacheServices.add(controller);
        // The service handed out through `serviceReference` is what a screen holding the binder
        // would call.
        ServiceBinder binder = (ServiceBinder) controller.get().onBind(new Intent(app, AudioCacheService.class));
        return (AudioCacheService) binder.serviceReference.get();
    }

    /** Hands each started IntentService its intent; other services are only recorded. */
    private void deliverStarted() {
        // Drains the started-service queue, including starts made by services handled earlier in
        // the loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type =
                      Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
                running.computeIfAbsent(type, t -> Robolectric.buildService(t).create().get())
                      .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException | ClassCastException e) {
                events.add("started " + intent.getAction());
            }
        }
    }

    /** Runs the main looper, the started services and their worker threads until all is done. */
    private void settle() {
        do {
            ShadowLooper.idleMainLooper();
            deliverStarted();
            for (Service service : running.values()) {
                // IntentService runs intents on its own looper; idling it finishes the queued
                // work.
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(app).peekNextStartedService() != null);
    }

    private Intent downloadIntent(String uri) {
        // Explicit intent for the cache service with the address as its only extra.
        Intent intent = new Intent(APP + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(APP + "extra.FROM_URI", uri);
        return intent;
    }

    // ---- the jobs ----

    @Test
    public void downloadIntentCachesTrackThenFiresAutoplay() throws Exception {
        String uri = base + "/track.mp3";
        Intent play = new Intent(APP + "audio.action.PLAY").setClassName(app, APP + "AudioService");
        Intent intent = downloadIntent(uri);
        intent.putExtra(APP + "extra.AUTOPLAY", true);
        // The autoplay intent is started after the download, recorded as "started
        // …audio.action.PLAY" since AudioService is not an IntentService.
        intent.putExtra(APP + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));

        AudioCacheService service = start(intent);
        // The download runs in the foreground under the cache channel's notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("audio_cache", notification.getChannelId());
        assertEquals("Downloading", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("audio_cache"));
        settle();

        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING",
              "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED", "started " + APP + "audio.action.PLAY"), events);
        assertEquals(CacheState.DOWNLOADED, service.getItem(uri).state);
        assertTrue(service.isDownloaded(uri));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
        assertEquals(Arrays.asList("audio/*"), acceptHeaders);
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, the cached track is reported at once and the service leaves the foreground.
        service.onStartCommand(downloadIntent(uri), 0, ++startId);
        settle();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void indexSavedAfterDownloadIsLoadedByNewServiceInstance() {
        String uri = base + "/track.mp3";
        AudioCacheService first = bind();
        // The index file must be named before the download so the finished download is saved to
        // it.
        first.setCurrentFilename(INDEX);
        first.onStartCommand(downloadIntent(uri), 0, ++startId);
        settle();
        assertTrue(events.contains("SAVED"));
        String path = first.getPath(uri);
        // Destroys the first service, the only controller in the list, before the second is bound.
        cacheServices.remove(0).destroy();

        AudioCacheService.putCacheMap(INDEX, null); // a new process holds no index in memory
        events.clear();
        AudioCacheService second = bind();
        second.setCurrentFilename(INDEX);
        // Binding and naming the file makes the second service load the index; `settle` runs the
        // load, whose only broadcast is LOADED.
        settle();

        assertEquals(Arrays.asList("LOADED"), events);
        assertTrue(second.isDownloaded(uri));
        assertEquals(CacheState.DOWNLOADED, second.getItem(uri).state);
        // The same path as before shows the entry came from the saved index, not a new download.
        assertEquals(path, second.getPath(uri));
    }

    @Test
    public void deleteIntentRemovesTrackFromCache() {
        String uri = base + "/track.mp3";
        AudioCacheService service = start(downloadIntent(uri));
        settle();
        File file = new File(service.getPath(uri));
        assertTrue(file.exists());
        events.clear();

        Intent delete = new Intent(APP + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(APP + "extra.FROM_URI", uri);
        service.onStartCommand(delete, 0, ++startId);
        settle();

        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        // Deleting sets the entry back to READY and broadcasts DELETED, and nothing else.
        assertEquals(Arrays.asList("STATUS_CHANGE:READY", "DELETED"), events);
    }

    @Test
    public void queuedDownloadRemovedFromQueueThroughBoundServiceEndsCancelled() throws Exception {
        String uri = base + "/slow.mp3";
        AudioCacheService service = bind();
        // `download` through the binder returns true and leaves the entry QUEUED until the
        // downloader runs.
        assertTrue(service.download(uri));
        assertEquals(CacheState.QUEUED, service.getItem(uri).state);

        // Delivering starts the downloader, whose worker thread blocks inside the slow request.
        deliverStarted(); // the downloader's worker now waits for the server
        assertTrue(slowRequested.await(5, TimeUnit.SECONDS));
        // Cancelled while the request is still open, then released so the worker can see the
        // cancel.
        service.cancelDownload(uri);
        deliverStarted();
        slowRelease.countDown();
        settle();

        assertEquals(CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(service.isDownloaded(uri));
        // A cancel must not be reported as an error, and no partial file may remain.
        assertFalse(events.contains("ERROR"));
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void refusedDownloadsEndInErrorBroadcast() {
        // A missing file, and an HTML page where audio was asked for.
        for (String uri : Arrays.asList(base + "/missing.mp3", base + "/page.mp3")) {
            events.clear();
            AudioCacheService service = start(downloadIntent(uri));
            settle();

            assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING",
                  "STATUS_CHANGE:ERROR", "ERROR"), events);
            assertEquals(CacheState.ERROR, service.getItem(uri).state);
            assertFalse(new File(service.getPath(uri)).exists());
            // Destroys this iteration's service, so the next address starts with a fresh one.
            cacheServices.remove(0).destroy();
        }
    }
}
