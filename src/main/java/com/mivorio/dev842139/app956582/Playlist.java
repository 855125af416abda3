/*
 * Keeps a list of AudioItem tracks, the index of the current one, and a permutation of indexes
 * used as the play order when shuffle is on. advance and previous move currentIndex through that
 * order under the repeat modes, finding a track's place by searching the permutation.
 * PlaylistExpander collects fields and tracks from resource arrays or from fetched M3U, PLS and
 * RSS text and builds the Playlist. PlaylistLoader converts it to and from a JSON file through a
 * small state machine that another thread can cancel. readText, shared by both, decodes a whole
 * stream as UTF-8.
 */
package com.mivorio.dev842139.app956582;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * An ordered list of tracks with a current index, a shuffle order and the play modes. Built by a
 * PlaylistExpander, stored and read back as JSON by a PlaylistLoader.
 */
public class Playlist {

    public enum PlaylistRepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Where a playlist came from: AUTOMATIC ones are built from the screen's resource arrays. */
    public enum PlaylistOrigin { AUTOMATIC }

    /**
     * Why the playlist moves on. MANUAL (the user's next) always moves to another track;
     * COMPLETED (a track played to its end) stays on the track under ONE_TRACK.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    public PlaylistOrigin origin;
    public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
    public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
    /** The class name of the screen that built the playlist. */
    public String ownerClassName;
    /** Asset paths of the tracks are relative to this folder; null or empty for the assets root. */
    public String folder;
    public String author;
    public String description;
    public String artwork;
    public String link;
    public String category;
    public String album;
    public int currentPosition;
    public long created;
    public String remoteType;
    public String remotePlaylistUrl;
    public String trackData;
    public int flags;
    public String path;
    public String extension;
    public String sortOrder;
    /** The service's state when the playlist was handed over; not stored with the playlist. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * PlaylistExpander.build and PlaylistLoader.fromJson fill items and order directly, and the
     * two must stay the same length or shuffled() falls back to list order.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** The shuffled play order: item indexes. */
    private int[] order = new int[0];
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;

    /**
     * One generator is shared by every playlist's shuffle.
     */
    private static final Random random = new Random();

    Playlist() {
    }

    /**
     * True when one of the entries in the resource arrays is a remote playlist or feed, so the
     * playlist has to be expanded by the playlist manager.
     */
    public static boolean isExpandable(final Context context, final int typesResId, final int filesResId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesResId);
        final String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array, so a type without a file, or a file without a type, is never
        // checked; an empty file entry does not count even when its type is expandable.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromWord(types[i]).isExpandable() && !"".equals(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a playlist comparison. The comparisons below keep no state between calls, so
     * there is nothing to reset.
     */
    public static void checkConsistency() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses AudioItem.matches, not equals, and the first match wins, so duplicates resolve
            // to the lowest index.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, so the result for it is -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        // An out-of-range value, e.g. 5 in a 3-track list, becomes -1 instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(final int index) {
        // -1 never counts as current, even while currentIndex is -1.
        return index >= 0 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Same playlist: the same id. */
    public boolean isSamePlaylist(final Playlist other) {
        // A playlist without an id is not the same as anything, itself included; contentEquals
        // handles the identical-object case before calling this.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very playlist, or one with the same id, tracks, order and current index. */
    public boolean contentEquals(final Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof Playlist)) {
            return false;
        }
        final Playlist other = (Playlist) object;
        // The cheap fields are compared first; tracks are then compared pairwise in list order
        // with matches, so the same tracks in another order differ.
        if (!isSamePlaylist(other) || currentIndex != other.currentIndex || items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return hasSameOrder(other);
    }

    /** Same shuffle order over the same number of tracks. */
    public boolean hasSameOrder(final Playlist other) {
        // Arrays.equals compares length and every entry, so playlists of different sizes always
        // differ here, and two of equal size that are both in sequential order match.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Draws a new shuffle order (Fisher-Yates). The current track stays current. */
    public void shuffle() {
        // Each shuffle starts again from 0..n-1, so the new order does not depend on the old one;
        // an empty list gives an empty order.
        order = sequentialOrder(items.size());
        // Each step swaps position i with a random j in 0..i: for 3 tracks, i=2 picks j from 0..2
        // and then i=1 picks from 0..1, giving each of the 6 orders the same chance.
        for (int i = order.length - 1; i > 0; i--) {
            final int j = random.nextInt(i + 1);
            final int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    /**
     * Moves to the next track in the play order (the shuffle order under SHUFFLE). At the end it
     * wraps to the first only under ALL_TRACKS. Returns false when there is no next track.
     */
    public boolean advance(final AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK a finished track repeats, so the index stays and true tells the caller
        // to play it again; with no valid current track this falls through and moves on.
        if (reason != AdvanceReason.MANUAL && repeatMode == PlaylistRepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track playPosition gives -1, so the position becomes 0 and play starts
        // at the first entry of the order.
        int position = playPosition(currentIndex) + 1;
        // Past the end, OFF and ONE_TRACK stop (so a MANUAL next on the last track under ONE_TRACK
        // returns false), while ALL_TRACKS wraps to position 0.
        if (position >= items.size()) {
            if (repeatMode != PlaylistRepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // The position is mapped back to an item index: with order {2,0,1} under SHUFFLE and
        // currentIndex 2, the position is 0+1=1 and the new current index is order[1]=0.
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in the play order, wrapping to the last under ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track the position is -1-1=-2, which takes the below-zero branch.
        int position = playPosition(currentIndex) - 1;
        if (position < 0) {
            // Without a current track there is nothing to step back from, so even ALL_TRACKS
            // returns false; otherwise the first place wraps to the last place in the order.
            if (repeatMode != PlaylistRepeatMode.ALL_TRACKS || !isValidIndex(currentIndex)) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private boolean shuffled() {
        // An order whose length differs from the item count is ignored and list order is used, so
        // indexAt never reads outside it.
        return shuffleMode == PlaylistShuffleMode.SHUFFLE && order.length == items.size();
    }

    /** The place of an item in the play order; -1 for none. */
    private int playPosition(final int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (shuffled()) {
            // A linear search on each step; a permutation holds each index once, so the first hit
            // is the only one.
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        // In list order a track's play position equals its index.
        return index;
    }

    private int indexAt(final int position) {
        return shuffled() ? order[position] : position;
    }

    private static int[] sequentialOrder(final int size) {
        final int[] result = new int[size];
        for (int i = 0; i < size; i++) {
            result[i] = i;
        }
        return result;
    }

    /**
     * Builds a Playlist. On a screen it takes the playlist's fields and its tracks from the
     * resource arrays (withResources); in a playlist manager it expands the arrays' remote
     * playlists (.m3u, .pls) and podcast feeds over HTTP into their tracks (expand). build()
     * gives the playlist, or null when an expansion failed or was cancelled.
     */
    public static class PlaylistExpander {

        /**
         * PENDING until expand starts, RUNNING while it fetches and DONE afterwards; moveTo keeps
         * FAILED and CANCELLED once they are set.
         */
        private enum ExpanderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Applied to both connecting and reading in each fetch, in milliseconds.
         */
        private static final int TIMEOUT_MILLISECS = 15000;

        public String id;
        public String title;
        public PlaylistOrigin origin;
        public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
        public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
        public String ownerClassName;
        public String folder;
        public String author;
        public String description;
        public String artwork;
        public String link;
        public String category;
        public String album;
        /**
         * The -1 default leaves the built playlist with no current track; build passes the value
         * through setCurrentIndex, which also turns values past the track count into -1.
         */
        public int currentIndex = -1;
        public int currentPosition;
        public long created;
        public String remoteType;
        public String remotePlaylistUrl;
        public String trackData;
        public int flags;
        public String path;
        public String extension;
        public String sortOrder;

        /**
         * Filled by withResources and expand in call order; both can be used on one builder, and
         * their tracks are appended one after the other.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Marked volatile so that a cancel from another thread is seen by the expand loop and by
         * fetch.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;
        private volatile HttpURLConnection connection;

        /** A builder on a screen: the screen is the playlist's owner unless set otherwise. */
        public PlaylistExpander(final Context context) {
            // The class name of the Context passed in, e.g. a screen activity, becomes the owner;
            // id and title stay null until set.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the resource arrays as they are, without fetching anything. */
        public PlaylistExpander withResources(final Context context, final int filesResId, final int titlesResId,
                                              final int descriptionsResId, final int typesResId) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] types = resources.getStringArray(typesResId);
            // Iterates over files only: missing titles, descriptions or types become "" through
            // entry, and extra entries in the other arrays are ignored. Remote playlists and feeds
            // are added as single tracks here, not fetched.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i],
                        AudioItem.TrackType.fromWord(entry(types, i))));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays; each remote playlist or feed among them is fetched and
         * replaced by its entries. A fetch or parse failure ends the expansion as failed.
         */
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                                       final String[] types) {
            // A cancelled or failed builder returns at once and adds nothing; a DONE builder can
            // expand again and appends more tracks.
            if (!moveTo(ExpanderState.RUNNING)) {
                return this;
            }
            // The state test ends the loop after a failure or a cancel, so later entries are
            // skipped; the tracks added so far stay, but build will return null.
            for (int i = 0; i < files.length && state == ExpanderState.RUNNING; i++) {
                final AudioItem.TrackType type = AudioItem.TrackType.fromWord(entry(types, i));
                if (type.isExpandable()) {
                    try {
                        final List<AudioItem> entries = fetchEntries(files[i], type);
                        // An expandable entry that yields no tracks fails the expansion just as a
                        // fetch error does.
                        if (entries.isEmpty()) {
                            throw new IOException("No entries in " + files[i]);
                        }
                        items.addAll(entries);
                    } catch (final IOException ex) {
                        // A cancel disconnects the fetch, which surfaces here as an IOException;
                        // its stack trace is not printed because the stop was requested.
                        if (state != ExpanderState.CANCELLED) {
                            ex.printStackTrace();
                        }
                        // moveTo does nothing on a cancelled builder, so a cancel is never turned
                        // into FAILED.
                        moveTo(ExpanderState.FAILED);
                    }
                } else {
                    items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], type));
                }
            }
            // Leaves FAILED or CANCELLED as they are; only a run that got this far without either
            // becomes DONE.
            moveTo(ExpanderState.DONE);
            return this;
        }

        public Playlist build() {
            // A PENDING builder, e.g. one only given withResources, still builds; only a failure
            // or a cancel gives null.
            if (state == ExpanderState.FAILED || state == ExpanderState.CANCELLED) {
                return null;
            }
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.folder = folder;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.link = link;
            playlist.category = category;
            playlist.album = album;
            playlist.currentPosition = currentPosition;
            playlist.created = created;
            playlist.remoteType = remoteType;
            playlist.remotePlaylistUrl = remotePlaylistUrl;
            playlist.trackData = trackData;
            playlist.flags = flags;
            playlist.path = path;
            playlist.extension = extension;
            playlist.sortOrder = sortOrder;
            // The item references are copied, so adding to the builder later leaves this
            // playlist's list alone, though the AudioItem objects themselves are shared.
            playlist.items.addAll(items);
            // A sequential order is always set, so the order length matches the tracks even when
            // shuffle is off.
            playlist.order = sequentialOrder(items.size());
            if (shuffleMode == PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // Set after shuffling, and since it is an item index, it names the same track whatever
            // the order.
            playlist.setCurrentIndex(currentIndex);
            return playlist;
        }

        /** Stops a running expansion; a fetch in progress is disconnected. */
        public void cancel() {
            // Written without moveTo, so a cancel overrides any state, even DONE or FAILED, and no
            // later moveTo can change it.
            state = ExpanderState.CANCELLED;
            // Read once into a local because fetch clears the field in its finally block;
            // disconnecting makes a pending connect or read fail with an IOException.
            final HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /** A cancelled expander stays cancelled, a failed one failed. */
        private synchronized boolean moveTo(final ExpanderState next) {
            // FAILED is final as well, so a later request for RUNNING or DONE is refused with
            // false.
            if (state == ExpanderState.CANCELLED || state == ExpanderState.FAILED) {
                return false;
            }
            state = next;
            return true;
        }

        private static String entry(final String[] array, final int index) {
            // A null or short array yields "" instead of throwing, e.g. asking a one-entry array
            // for index 3 gives "".
            return array != null && index < array.length ? array[index] : "";
        }

        private List<AudioItem> fetchEntries(final String url, final AudioItem.TrackType type) throws IOException {
            // Feeds go to the RSS parser; any other expandable type is judged by its text, so PLS
            // text is read as PLS whatever type the entry was given.
            final String text = fetch(url);
            if (type == AudioItem.TrackType.FEED) {
                return parseFeed(text);
            }
            return isPls(text) ? parsePls(text, url) : parseM3u(text, url);
        }

        private String fetch(final String url) throws IOException {
            final HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            // Published before any network traffic, since getResponseCode connects, so cancel can
            // also break a connect that is still waiting.
            connection = http;
            try {
                http.setConnectTimeout(TIMEOUT_MILLISECS);
                http.setReadTimeout(TIMEOUT_MILLISECS);
                // Checked after the connection is published: an earlier cancel is caught here, and
                // a later one disconnects the request below.
                if (state == ExpanderState.CANCELLED) {
                    throw new IOException("Cancelled");
                }
                final int code = http.getResponseCode();
                // Only 200 is accepted, and any other code fails the whole expansion.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                try (InputStream in = http.getInputStream()) {
                    return readText(in);
                }
            } finally {
                // Cleared before disconnecting, so cancel does not act on a finished connection.
                connection = null;
                http.disconnect();
            }
        }

        static boolean isPls(final String text) {
            // Only the first non-blank line decides: "[playlist]" in any case, with surrounding
            // spaces, means PLS, and empty text is not PLS.
            for (final String line : text.split("\r?\n")) {
                if (!line.trim().isEmpty()) {
                    return line.trim().equalsIgnoreCase("[playlist]");
                }
            }
            return false;
        }

        /**
         * An M3U playlist: one location a line, comments start with #. "#EXTINF:length,title"
         * names the next entry; a length of -1 marks a live stream.
         */
        static List<AudioItem> parseM3u(final String text, final String baseUrl) throws IOException {
            // Empty or comment-only text gives an empty list, which expand treats as a failure.
            final List<AudioItem> result = new ArrayList<>();
            String entryTitle = null;
            boolean live = false;
            for (final String rawLine : text.split("\r?\n")) {
                final String line = rawLine.trim();
                if (line.startsWith("#EXTINF:")) {
                    final int comma = line.indexOf(',');
                    // The length is the text between "#EXTINF:" (8 characters) and the first
                    // comma, e.g. "#EXTINF:-1,Radio One" gives length -1 and the title "Radio
                    // One"; without a comma the whole rest is the length and no title is set.
                    final String length = comma < 0 ? line.substring(8) : line.substring(8, comma);
                    live = length.trim().equals("-1");
                    entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    final String location = resolve(baseUrl, line);
                    result.add(new AudioItem(entryTitle != null ? entryTitle : location, "", location,
                            live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
                    // The title and live flag are reset after each location, so an #EXTINF line
                    // applies only to the next location; without a title, the location serves as
                    // the title.
                    entryTitle = null;
                    live = false;
                }
            }
            return result;
        }

        /** A PLS playlist: [playlist] with FileN, TitleN and LengthN (-1 for a live stream). */
        static List<AudioItem> parsePls(final String text, final String baseUrl) throws IOException {
            // Keyed by the entry number, so the result follows number order (File2 before File10)
            // whatever the order of the lines.
            final TreeMap<Integer, String[]> entries = new TreeMap<>();
            for (final String rawLine : text.split("\r?\n")) {
                final String line = rawLine.trim();
                final int equals = line.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                // Keys are matched by prefix, ignoring case; lines such as NumberOfEntries or
                // Version give -1 and are skipped.
                final String key = line.substring(0, equals).trim().toLowerCase();
                final String value = line.substring(equals + 1).trim();
                final int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1;
                if (field < 0) {
                    continue;
                }
                // The rest of the key after the prefix must be the number, e.g. "title3" gives 3;
                // a key such as "File" with no number, or "Filename", throws and fails the whole
                // playlist.
                final String number = key.substring(field == 0 ? 4 : field == 1 ? 5 : 6);
                try {
                    final int n = Integer.parseInt(number);
                    String[] entry = entries.get(n);
                    if (entry == null) {
                        entry = new String[3];
                        entries.put(n, entry);
                    }
                    entry[field] = value;
                } catch (final NumberFormatException ex) {
                    throw new IOException("Bad PLS line: " + line);
                }
            }
            final List<AudioItem> result = new ArrayList<>();
            for (final String[] entry : entries.values()) {
                // Entries that have only a title or a length are dropped.
                if (entry[0] == null || entry[0].isEmpty()) {
                    continue;
                }
                final String location = resolve(baseUrl, entry[0]);
                // A missing Length counts as live, as does -1, so an entry with only a FileN line
                // becomes a STREAM.
                final boolean live = entry[2] == null || entry[2].equals("-1");
                result.add(new AudioItem(entry[1] != null ? entry[1] : location, "", location,
                        live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
            }
            return result;
        }

        /** A podcast RSS feed: each item with an enclosure becomes a downloadable track. */
        static List<AudioItem> parseFeed(final String text) throws IOException {
            final Document document;
            try {
                final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                final DocumentBuilder builder = factory.newDocumentBuilder();
                // Every external entity, such as a DTD, is resolved to empty input, so parsing
                // reads nothing beyond the given text.
                builder.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(final String publicId, final String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                // The text readText decoded as UTF-8 is encoded back to UTF-8 bytes for the
                // parser.
                document = builder.parse(
                        new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
            } catch (final Exception ex) {
                // Any parser or configuration error becomes one IOException and fails the
                // expansion.
                throw new IOException("Bad feed", ex);
            }
            final List<AudioItem> result = new ArrayList<>();
            // Items are found at any depth in the document, not only directly under the channel.
            final NodeList feedItems = document.getElementsByTagName("item");
            for (int i = 0; i < feedItems.getLength(); i++) {
                final Element item = (Element) feedItems.item(i);
                final NodeList enclosures = item.getElementsByTagName("enclosure");
                if (enclosures.getLength() == 0) {
                    continue;
                }
                // Only the first enclosure of an item is used; items without one, or with an empty
                // url, are skipped.
                final String location = ((Element) enclosures.item(0)).getAttribute("url");
                if (location.isEmpty()) {
                    continue;
                }
                result.add(new AudioItem(childText(item, "title"), childText(item, "description"), location,
                        AudioItem.TrackType.FILE));
            }
            return result;
        }

        private static String childText(final Element element, final String tag) {
            final NodeList nodes = element.getElementsByTagName(tag);
            // Gives the trimmed text of the first matching descendant, or "" when the tag is
            // missing.
            return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
        }

        private static String resolve(final String baseUrl, final String location) throws IOException {
            try {
                // Absolute locations pass through unchanged, but a base that is not a valid URL
                // makes even an absolute location fail.
                return new URL(new URL(baseUrl), location).toString();
            } catch (final java.net.MalformedURLException ex) {
                throw new IOException("Bad location: " + location, ex);
            }
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files. open() reads the file and
     * its time (timestamp, the file's last-modified time in ms), readPlaylist() makes the
     * Playlist of it, write() stores the playlist given to the constructor.
     */
    public static class PlaylistLoader {

        /**
         * The same states as the expander's, but only CANCELLED is final, so a failed loader can
         * be opened or written again.
         */
        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile FileState state = FileState.PENDING;
        /**
         * Set by open from the file's last-modified time, and 0 until then.
         */
        public long timestamp;

        /**
         * Used by write; a loader made without a playlist is meant for reading.
         */
        private final Playlist playlist;
        /**
         * Holds the file's whole content between open and readPlaylist, and stays null until open
         * succeeds.
         */
        private String text;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public void open(final Context context, final String fileName) throws IOException {
            // A cancelled loader does nothing and throws nothing, leaving text null so
            // readPlaylist returns null.
            if (!moveTo(FileState.RUNNING)) {
                return;
            }
            // getFileStreamPath names the same file that openFileInput reads, in the app's private
            // files folder.
            final File file = context.getFileStreamPath(fileName);
            if (!file.isFile()) {
                moveTo(FileState.FAILED);
                throw new FileNotFoundException(file.getPath());
            }
            timestamp = file.lastModified();
            try (InputStream in = context.openFileInput(fileName)) {
                text = readText(in);
            } catch (final IOException ex) {
                moveTo(FileState.FAILED);
                throw ex;
            }
        }

        /** The playlist of the opened file; null when cancelled. */
        public Playlist readPlaylist(final Context context) throws IOException {
            // Also returns null without throwing when open was never called or failed.
            if (state == FileState.CANCELLED || text == null) {
                return null;
            }
            try {
                final Playlist result = fromJson(new JSONObject(text));
                moveTo(FileState.DONE);
                return result;
            } catch (final JSONException | IllegalArgumentException ex) {
                moveTo(FileState.FAILED);
                throw new IOException("Bad playlist file", ex);
            }
        }

        public void write(final Context context, final String fileName) throws IOException {
            // Unlike open, write goes ahead on a cancelled loader; moveTo then leaves the state at
            // CANCELLED.
            moveTo(FileState.RUNNING);
            // MODE_PRIVATE replaces any earlier file of that name and keeps the file private to
            // this app.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                moveTo(FileState.DONE);
            } catch (final JSONException ex) {
                // JSON errors are wrapped in an IOException so callers handle a single exception
                // type.
                moveTo(FileState.FAILED);
                throw new IOException("Playlist not stored", ex);
            } catch (final IOException ex) {
                moveTo(FileState.FAILED);
                throw ex;
            }
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        private synchronized boolean moveTo(final FileState next) {
            // Only a cancel is final here; FAILED or DONE can be left by a new open or write.
            if (state == FileState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        static JSONObject toJson(final Playlist playlist) throws JSONException {
            final JSONObject json = new JSONObject();
            // Putting a null value removes the key in org.json, so null fields are left out of the
            // file and fromJson reads them back as null.
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("origin", playlist.origin != null ? playlist.origin.name() : null);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("folder", playlist.folder);
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("artwork", playlist.artwork);
            json.put("link", playlist.link);
            json.put("category", playlist.category);
            json.put("album", playlist.album);
            // currentIndex and order are stored as they are, so a reloaded playlist resumes the
            // same track in the same shuffle.
            json.put("currentIndex", playlist.currentIndex);
            json.put("currentPosition", playlist.currentPosition);
            json.put("created", playlist.created);
            json.put("remoteType", playlist.remoteType);
            json.put("remotePlaylistUrl", playlist.remotePlaylistUrl);
            json.put("trackData", playlist.trackData);
            json.put("flags", playlist.flags);
            json.put("path", playlist.path);
            json.put("extension", playlist.extension);
            json.put("sortOrder", playlist.sortOrder);
            final JSONArray order = new JSONArray();
            for (final int index : playlist.order) {
                order.put(index);
            }
            json.put("order", order);
            final JSONArray tracks = new JSONArray();
            for (final AudioItem item : playlist.items) {
                final JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("uri", item.uri);
                // The enum name is stored, so renaming a TrackType constant makes older files fail
                // in fromJson's valueOf.
                track.put("type", item.type.name());
                track.put("album", item.album);
                track.put("artist", item.artist);
                track.put("year", item.year);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        static Playlist fromJson(final JSONObject json) throws JSONException {
            final Playlist playlist = new Playlist();
            // optString with a null fallback turns absent keys back into null, the keys toJson
            // left out.
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            final String origin = json.optString("origin", null);
            playlist.origin = origin != null ? PlaylistOrigin.valueOf(origin) : null;
            // shuffleMode and repeatMode are required: getString throws JSONException when either
            // is absent.
            playlist.shuffleMode = PlaylistShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = PlaylistRepeatMode.valueOf(json.getString("repeatMode"));
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.folder = json.optString("folder", null);
            playlist.author = json.optString("author", null);
            playlist.description = json.optString("description", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.link = json.optString("link", null);
            playlist.category = json.optString("category", null);
            playlist.album = json.optString("album", null);
            // Absent numbers read as 0.
            playlist.currentPosition = json.optInt("currentPosition");
            playlist.created = json.optLong("created");
            playlist.remoteType = json.optString("remoteType", null);
            playlist.remotePlaylistUrl = json.optString("remotePlaylistUrl", null);
            playlist.trackData = json.optString("trackData", null);
            playlist.flags = json.optInt("flags");
            playlist.path = json.optString("path", null);
            playlist.extension = json.optString("extension", null);
            playlist.sortOrder = json.optString("sortOrder", null);
            final JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                final JSONObject track = tracks.getJSONObject(i);
                // Title and description fall back to "", while uri and type are required.
                final AudioItem item = new AudioItem(track.optString("title", ""), track.optString("description", ""),
                        track.getString("uri"), AudioItem.TrackType.valueOf(track.getString("type")));
                item.album = track.optString("album", null);
                item.artist = track.optString("artist", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }
            final JSONArray order = json.optJSONArray("order");
            // A missing order array reads as length 0, which passes the check below only for a
            // playlist without tracks.
            final int[] indexes = new int[order != null ? order.length() : 0];
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = order.getInt(i);
            }
            // The order needs exactly one entry per track, e.g. 3 tracks need 3 indexes, or the
            // load fails.
            if (indexes.length != playlist.items.size()) {
                throw new JSONException("Shuffle order does not fit the tracks");
            }
            playlist.order = indexes;
            // Set last, once the tracks are in, so the stored index is checked against the real
            // track count; an absent key gives -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }

    static String readText(final InputStream in) throws IOException {
        final StringBuilder text = new StringBuilder();
        // Decodes as UTF-8 whatever the source's charset and reads to the end; the callers close
        // the stream.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        final char[] buffer = new char[4096];
        int count;
        while ((count = reader.read(buffer)) != -1) {
            text.append(buffer, 0, count);
        }
        return text.toString();
    }
}
