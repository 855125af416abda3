/*
 * Fetches one status page per task. doInBackground derives the status URL from the stream URL,
 * stores an error code in a field when a step fails, and returns the parsed status or null.
 * onPostExecute then reads that field, so the callback always gets exactly one onInfoReceived,
 * preceded on failure by one onError.
 */
package com.mivorio.dev842139.app956582;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast status: the status page (/7.html) on the stream URL's host
 * and port. On success the callback gets the status; on failure it first gets onError with the
 * stream URL and an error code, then ShoutcastInfo.empty().
 */
public class ItemPicker extends TrackInfoTask<String, ShoutcastInfo> {

    public interface Callback {

        void onInfoReceived(ShoutcastInfo info);

        void onError(String url, int errorCode);
    }

    /** The server could not be reached or read. */
    public static final int ERROR_CONNECTION = -1;
    /** The server answered with an HTTP error. */
    public static final int ERROR_HTTP = -2;
    /** The page holds no status line: not a Shoutcast server. */
    public static final int ERROR_NO_STATUS = -3;

    private static final int TIMEOUT_MS = 15000;

    private final Callback callback;
    /**
     * url and errorCode are set in doInBackground and read in onPostExecute to build the onError
     * call.
     */
    private String url;
    private int errorCode;

    public ItemPicker(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers answer the status page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any code other than 200, even another 2xx, counts as ERROR_HTTP.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP;
                return null;
            }
            ShoutcastInfo info = ShoutcastInfo.parse(read(connection.getInputStream()));
            // A page that parses to nothing still reaches the callback as ERROR_NO_STATUS;
            // errorCode keeps its initial 0 only on success.
            if (info == null) {
                errorCode = ERROR_NO_STATUS;
            }
            return info;
        } catch (IOException e) {
            // A malformed URL (MalformedURLException is an IOException), a timeout and a failed
            // read all end here as ERROR_CONNECTION.
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The whole page is held in memory and decoded as UTF-8 before it is parsed.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            // A failure is reported in two steps, onError with the code and then onInfoReceived
            // with an empty status, so onInfoReceived is never given null.
            callback.onError(url, errorCode);
            info = ShoutcastInfo.empty();
        }
        callback.onInfoReceived(info);
    }
}
