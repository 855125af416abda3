/*
 * Exercises the static parsers of Playlist.PlaylistExpander (M3U, PLS and RSS feed) and the JSON
 * round trip of Playlist.PlaylistLoader on inline text, with no server and no context. Relative
 * entries are resolved against BASE, which is never fetched. Each parser throws IOException on
 * input it cannot read, and fromJson throws JSONException, and the tests check those failures as
 * well.
 */
package com.mivorio.dev842139.app956582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

/** The expander's playlist and feed parsing and the loader's JSON form. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Because BASE lies inside /lists/, "song.wav" resolves to /lists/song.wav and "../two.wav"
     * climbs to /two.wav.
     */
    private static final String BASE = "http://localhost:8765/lists/radio.m3u";

    @Test
    public void m3uEntriesTakeTheirTitlesAndResolveAgainstThePlaylist() throws IOException {
        // The input mixes CRLF and LF line endings, a blank line and a plain "# note" comment, and
        // only the three URL lines become items; the EXTINF duration of -1 marks Radio as live.
        final List<AudioItem> items = Playlist.PlaylistExpander.parseM3u(
                "#EXTM3U\r\n#EXTINF:-1,Radio\r\nhttp://example.invalid/live\r\n\r\n# note\nsong.wav\n"
                        + "#EXTINF:12,Song two\n../two.wav\n", BASE);
        assertEquals(3, items.size());
        assertEquals("Radio", items.get(0).title);
        assertTrue(items.get(0).type.isLive());
        // An entry with no EXTINF line takes its resolved URL as its title.
        assertEquals("http://localhost:8765/lists/song.wav", items.get(1).title);
        assertEquals(AudioItem.TrackType.FILE, items.get(1).type);
        assertEquals("http://localhost:8765/two.wav", items.get(2).uri);
        assertEquals("Song two", items.get(2).title);
    }

    @Test
    public void plsEntriesFollowTheirNumbers() throws IOException {
        // The keys are out of order and mixed in case (File2 before file1); entries are ordered by
        // their number, so file1 comes out first, and Length1=-1 marks it live as in M3U.
        final String pls = "[playlist]\nFile2=b.wav\nTitle2=Bee\nLength2=3\nfile1=http://x.invalid/live\n"
                + "Length1=-1\nNumberOfEntries=2\n";
        // A leading newline still counts as PLS, but text that opens with #EXTM3U does not, even
        // if it contains [playlist] later.
        assertTrue(Playlist.PlaylistExpander.isPls("\n" + pls));
        assertFalse(Playlist.PlaylistExpander.isPls("#EXTM3U\n[playlist]\n"));
        final List<AudioItem> items = Playlist.PlaylistExpander.parsePls(pls, BASE);
        assertEquals(2, items.size());
        assertEquals("http://x.invalid/live", items.get(0).uri);
        assertTrue(items.get(0).type.isLive());
        assertEquals("Bee", items.get(1).title);
        assertFalse(items.get(1).type.isLive());
        try {
            // "FileX" has no numeric index, so the parser refuses the whole text rather than
            // skipping the entry.
            Playlist.PlaylistExpander.parsePls("[playlist]\nFileX=a.wav\n", BASE);
            fail("a bad entry number is a parse error");
        } catch (final IOException expected) {
        }
    }

    @Test
    public void feedItemsWithEnclosuresBecomeDownloadableTracks() throws IOException {
        // The item without an enclosure is dropped, and the kept item's title " One " is trimmed
        // to "One".
        final List<AudioItem> items = Playlist.PlaylistExpander.parseFeed("<rss><channel><title>P</title>"
                + "<item><title>No audio</title></item>"
                + "<item><title> One </title><description>First</description>"
                + "<enclosure url=\"http://localhost:8765/e1.wav\" type=\"audio/wav\"/></item></channel></rss>");
        assertEquals(1, items.size());
        assertEquals("One", items.get(0).title);
        assertEquals("First", items.get(0).description);
        assertTrue(items.get(0).isDownloadable());
        try {
            // HTML with no rss channel is refused rather than parsed as an empty feed.
            Playlist.PlaylistExpander.parseFeed("<html><body>Not found</body>");
            fail("a broken feed is a parse error");
        } catch (final IOException expected) {
        }
    }

    @Test
    public void aPlaylistSurvivesItsJsonForm() throws JSONException {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio517272/playlist_1", "Tones");
        // The four arrays are parallel, giving files, titles, descriptions and types for each
        // track; the type strings are "asset", "stream" and "file".
        expander.expand(new String[]{"a.wav", "http://h.invalid/live", "http://h.invalid/c.wav"},
                new String[]{"A", "Live", "C"}, new String[]{"a", "", "c"}, new String[]{"asset", "stream", "file"});
        expander.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
        expander.currentIndex = 2;
        expander.author = "Someone";
        final Playlist playlist = expander.build();
        // The album is set on an item after build, to show that item fields changed outside the
        // expander also survive the round trip.
        playlist.getItem(0).album = "Album";

        final Playlist copy = Playlist.PlaylistLoader.fromJson(
                new JSONObject(Playlist.PlaylistLoader.toJson(playlist).toString()));
        assertTrue(copy.contentEquals(playlist));
        assertEquals("Tones", copy.title);
        assertEquals("Someone", copy.author);
        assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, copy.repeatMode);
        assertEquals("Album", copy.getItem(0).album);
        assertTrue(copy.getItem(1).type.isLive());
        // An album that was never set comes back as null, not as an empty string.
        assertNull(copy.getItem(1).album);

        final JSONObject broken = Playlist.PlaylistLoader.toJson(playlist);
        // With one element removed, "order" no longer fits the track list, and fromJson refuses it
        // instead of building a partial playlist.
        broken.getJSONArray("order").remove(0);
        try {
            Playlist.PlaylistLoader.fromJson(broken);
            fail("an order that does not fit the tracks is refused");
        } catch (final JSONException expected) {
        }
    }
}
