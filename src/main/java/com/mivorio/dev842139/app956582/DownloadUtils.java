/*
 * Streams an HTTP response body into a temporary file beside the destination, reporting progress
 * to an optional listener that can stop the transfer. The status and content type are checked
 * before any byte is written. The listener gets the size, then counts at chunk thresholds, then a
 * final count, and only after that last report does the part file replace the destination. Every
 * exit disconnects, and any exit before completion removes the part file.
 */
package com.mivorio.dev842139.app956582;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP. The body goes to a ".part" file that is renamed to the
 * destination only when complete, so a failed or stopped download leaves no file that looks whole.
 */
public final class DownloadUtils {

    /** Told the total size first, then the bytes read after each chunk and at the end. */
    public interface DownloadListener2 {

        int getChunkSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        /** 0 when the server does not say. */
        void setTotalBytes(long totalBytes);
    }

    private DownloadUtils() {
    }

    /**
     * Sends acceptHeader as the Accept header. A response that is not a success, or whose content
     * type is one of unacceptableMimeTypes (such as an HTML error page), fails with an IOException.
     * Returns without the file when the listener stops the download.
     */
    public static void download(String uri, File dest, String acceptHeader,
          Collection<String> unacceptableMimeTypes, DownloadListener2 listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // The part file sits next to dest with ".part" appended, e.g. song.mp3 becomes
        // song.mp3.part, so the final rename stays within one folder.
        File part = new File(dest.getPath() + ".part");
        boolean complete = false;
        try {
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped and the rest is trimmed and lower-cased, so
                // "Text/HTML; charset=utf-8" is looked up as "text/html"; entries of the
                // collection must be lower-case to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                }
            }

            if (listener != null) {
                // getContentLength gives -1 when the length is unknown; max turns that into the 0
                // the listener expects.
                listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            }

            long total = 0;
            // With no listener the threshold can never be reached, so the loop below never touches
            // the null listener.
            long nextReport = listener != null ? listener.getChunkSize() : Long.MAX_VALUE;
            byte[] buffer = new byte[8192];
            // FileOutputStream truncates, so a .part file left from an earlier run is overwritten
            // rather than appended to.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (total >= nextReport) {
                        // The next threshold counts from the bytes actually read: with a chunk
                        // size of 10000 and full 8192-byte reads, reports come at 16384 (next due
                        // at 26384) and then at 32768.
                        nextReport = total + listener.getChunkSize();
                        if (listener.onProgress(total)) {
                            // Returning here still closes both streams and runs the finally block,
                            // which deletes the part file, so a stopped download leaves nothing
                            // behind.
                            return;
                        }
                    }
                }
            }
            // A final report with the full count; the listener can still stop here, and the
            // finished part is then discarded.
            if (listener != null && listener.onProgress(total)) {
                return;
            }

            // An old destination is deleted first; if that delete or the rename fails, the
            // IOException leaves complete false and the part file is removed.
            if ((dest.exists() && !dest.delete()) || !part.renameTo(dest)) {
                throw new IOException("Unable to write " + dest);
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                part.delete();
            }
        }
    }
}
