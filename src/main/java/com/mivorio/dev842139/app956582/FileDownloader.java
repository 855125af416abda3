/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * as a local broadcast. onHandleIntent reads the request extras and passes them to downloadFile.
 * downloadFile resolves the destination, holds a WiFi lock, sends DOWNLOADING and runs
 * DownloadUtils.download with a ProgressReporter that sends PROGRESS broadcasts. Cancel requests
 * are matched in onStartCommand on the main thread against the volatile sourceUri and timestamp of
 * the running download, and they stop it through cancel flags that the worker and the reporter
 * read. Broadcasts copy the triggering intent's extras and add the source URI.
 */
package com.mivorio.dev842139.app956582;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Handled in onStartCommand rather than on the worker thread, because the worker queue runs
     * requests one at a time and would reach a cancel only after the current download ends.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev842139.app956582.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev842139.app956582.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev842139.app956582.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev842139.app956582.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev842139.app956582.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev842139.app956582.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev842139.app956582.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev842139.app956582.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app956582.extra.ERROR_MESSAGE";
    /**
     * A cancel whose timestamp is older than the running request's is ignored, and 0 means the
     * timestamp is unset.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev842139.app956582.extra.TIMESTAMP";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev842139.app956582.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev842139.app956582.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev842139.app956582.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev842139.app956582.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app956582.FileDownloader.broadcast.ERROR";
    /**
     * Written on the worker thread for each request and read by onStartCommand on the main thread,
     * hence volatile.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Reporter of the download in progress, kept in a field so onStartCommand and onDestroy can
     * flag it as cancelled.
     */
    ProgressReporter progressReporter;
    /**
     * Service-wide cancel flag, checked by onHandleIntent after downloadFile returns.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, or the existing file when overwriting is off. Returns null when a
     * parameter is null or an IOException occurred, in which case an ERROR broadcast is sent
     * first.
     */
    private File downloadFile(final String sourceUri, String destPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent sourceIntent) {
        if (sourceUri != null && destPath != null) {
            File dest = new File(destPath);

            // if dest is a directory, append a filename guessed from the source URL
            if (dest.isDirectory()) {
                // Guesses the name from the URL alone, since no Content-Disposition or MIME type
                // is passed.
                String filename = URLUtil.guessFileName(sourceUri, null, null);
                if (filename == null) {
                    // Caught neither here nor in onHandleIntent, so the request ends without any
                    // broadcast.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                } else {
                    dest = new File(dest, filename);
                }
            }

            // Skips the download and the DOWNLOADING broadcast; onHandleIntent still sends
            // DOWNLOADED for the existing file.
            if (!overwrite && dest.exists()) {
                return dest;
            }

            // WiFi
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A full-mode WiFi lock keeps the radio active during the transfer, and the finally
            // block releases it.
            WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            try {
                if (wl != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // however many times it was acquired.
                    wl.setReferenceCounted(false);
                    try {
                        wl.acquire();
                    } catch (UnsupportedOperationException e) {
                        // An acquire failure is only logged, and the download continues without
                        // the lock.
                        e.printStackTrace();
                    }
                }
                // Reports the resolved path, including any guessed filename, rather than the
                // directory the caller gave.
                destPath = dest.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction(BROADCAST_DOWNLOADING);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    // The request extras go in first, so the FROM_URI and TO_PATH values put after
                    // them override keys with the same names.
                    intent.putExtras(sourceIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, sourceUri);
                intent.putExtra(EXTRA_TO_PATH, destPath);
                broadcastManager.sendBroadcast(intent);
                // Stored before the download starts so a cancel on the main thread can reach this
                // reporter, which gets a copy of the request intent.
                progressReporter = new ProgressReporter(sourceUri, new Intent(sourceIntent));
                DownloadUtils.download(sourceUri, dest, acceptHeader, unacceptableMimeTypes, progressReporter);
                return dest;
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException ends in an ERROR broadcast and a null return, so onHandleIntent
                // sends no DOWNLOADED.
                broadcastError(sourceUri, e.getMessage(), sourceIntent);
            } finally {
                if (wl != null && wl.isHeld()) {
                    wl.release();
                }
            }
        }
        return null;
    }

    private void broadcastCancelled(final String sourceUri, final Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, sourceUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String sourceUri, final String errorMessage, final Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, sourceUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, because every broadcast method uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags a running download so that the reporter returns the cancel flag at the next
        // progress callback.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel request is handled in onStartCommand; the queue hands it here as well.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String destPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting stays on unless the request turns it off.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (sourceUri == null || destPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(sourceUri, destPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel raised during the download takes precedence over a returned file, so CANCELLED
        // is sent instead of DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }
        // Null means downloadFile has already broadcast the error.
        if (file != null) {
            String fromUri = sourceUri, toPath = file.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel applies when either timestamp is 0 or the cancel is not older than the
                // running request: with a running request of 100, a cancel of 90 is ignored and a
                // cancel of 100 or 120 applies.
                boolean isValid = ts == 0 || timestamp == 0 || ts >= timestamp;
                // A null URI cancels whatever is running; otherwise the URI must be non-empty and
                // equal to the current source.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && isValid)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    broadcastCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives the total size and progress callbacks from DownloadUtils, turns them into PROGRESS
     * broadcasts and tells DownloadUtils whether to stop.
     */
    final class ProgressReporter implements DownloadUtils.DownloadListener2 {
        /**
         * Set from the main thread by onStartCommand or onDestroy and read inside the download
         * callbacks.
         */
        boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        /**
         * Stays 0 until setTotalBytes is called.
         */
        private long totalBytes;

        ProgressReporter(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // The chunk size is 5% of the total but at least 2 MiB: 100 MiB gives 5 MiB, 10 MiB
            // gives 2 MiB, and an unknown total of 0 gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            // Returns true once cancelled, after which no more PROGRESS broadcasts are sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }

        private void broadcastProgress(final String sourceUri, final long progressBytes, final long totalBytes, final Intent sourceIntent) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) {
                intent.putExtras(sourceIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, sourceUri);
            intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
