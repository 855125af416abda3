/*
 * Parameterized over two screens that act as AudioListAdapter's item listener. Each row gives the
 * screen name, the title and URL of its fifth playlist entry, and the screen field that remembers
 * a failed stream URL, which is read by reflection. Tests play and step through tracks, check that
 * shuffle and repeat reach both the service and SharedPreferences, and pick context-menu actions
 * by group id. Info lookups finish off the main thread, so awaitInfo polls the latest dialog
 * instead of settling once.
 */
package com.mivorio.dev842139.app956582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.util.ReflectionHelpers;
import java.util.Arrays;
import java.util.List;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio517311 and Audio517312 as the app starts them: their stations or podcast expanded from the
 * stand-in, bound to AudioService. One run per screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio517311And312Test extends AudioScreenHarness<MivorioActivity> {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The failed-URL field differs by screen, so each row names it.
        return Arrays.asList(new Object[][] {
                {"Audio517311", "Stand-in download", "http://localhost:8765/download.wav", "lastFailedUrl"},
                {"Audio517312", "Episode 2", "http://localhost:8765/episode2.wav", "lastBadUrl"}});
    }

    /** The fifth entry: the download (stations.pls has two) or the second episode of feed.xml. */
    private final String title;
    private final String uri;
    /** The screen's field for the stream address whose info could not be fetched. */
    private final String failedUrlField;

    public Audio517311And312Test(String screenName, String title, String uri, String failedUrlField) {
        super(screenNamed(screenName));
        this.title = title;
        this.uri = uri;
        this.failedUrlField = failedUrlField;
    }

    @Test
    public void listsTheExpandedPlaylistAndPlaysTheTappedTrack() throws Exception {
        // The screen's RecyclerView must hold an AudioListAdapter, or the cast fails.
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // two bundled tones, the live stream, the two entries of stations.pls or episodes of feed.xml, the download
        assertEquals(6, adapter.getItemCount());
        // The refresh menu expands it again.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(APP + screenClass.getSimpleName() + ".PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
        settle();
        assertEquals(6, adapter.getItemCount());
        assertEquals(title, adapter.getItem(4).title);

        ((AudioListAdapter.ItemClickListener) screen).onItemClick(4);
        settle();
        assertTrue(audio.isPlaying());
        assertEquals(uri, audio.getCurrentItem().uri);
        assertEquals(title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        click(R.id.next);
        // From index 4, next goes to 5 and prev back to 4, even while paused.
        assertEquals(5, audio.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(4, audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatButtonsAreKeptInPreferencesAndFollowedByTheService() throws Exception {
        ((AudioListAdapter.ItemClickListener) screen).onItemClick(0);
        settle();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, audio.getRepeatMode());
        // Both screens store the modes under the AudioActivity preferences as enum constant names,
        // so they share the stored values.
        SharedPreferences prefs = app.getSharedPreferences(APP + "AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
    }

    /** Long-presses the track's row and picks its context menu entry of this group (the action). */
    private void pick(int action, int track) {
        // A ContextMenuBuilder yields the row's real context menu without a long press. Entries
        // are matched by group id, not by text.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(track).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == action) {
                screen.onContextItemSelected(menu.getItem(i));
                // Runs the main-thread work the selection posted, such as showing a dialog or
                // starting a service.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A missing group fails the test instead of silently doing nothing.
        throw new AssertionError("no context menu entry of group " + action);
    }

    private String dialogText(int id) {
        TextView text = ShadowDialog.getLatestDialog().findViewById(id);
        // Hidden text views read as empty, so a hidden line compares equal to "".
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /** The info lookups run in the background; waits (bounded) until the dialog shows title. */
    private void awaitInfo(String title) throws Exception {
        // Up to 200 rounds of 50 ms, about 10 s. Each round gives the background lookup time, then
        // runs what it posted to the main looper. Only an AlertDialog ends the wait, so a dialog
        // of another kind shown meanwhile does not.
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && title.equals(dialogText(R.id.title_text))); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Checked again after the loop, so a timeout fails showing the last title seen.
        assertEquals(title, dialogText(R.id.title_text));
    }

    // Robolectric prepares a managed dialog only when it first creates it, so each test shows one.

    @Test
    public void trackInfoShowsTheLiveStreamStatus() throws Exception {
        // Group 6 is the info action and track 2 is the live stream.
        pick(6, 2);
        awaitInfo("Stand-in live stream\n\nStand-in tone A");
        // Only the online prefix is compared.
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
    }

    @Test
    public void liveStreamInfoWithTheServerDownShowsTheTrackAloneAndRemembersTheUrl() throws Exception {
        // The null check lets the test run even when no server is held.
        if (server != null) {
            server.stop();
            server = null;
        }
        pick(6, 2);
        awaitInfo("Stand-in live stream");
        // Without a status the shoutcast line is hidden, which dialogText reads as empty.
        assertEquals("", dialogText(R.id.shoutcast_text));
        assertEquals("http://localhost:8765/live", ReflectionHelpers.getField(screen, failedUrlField));
    }

    @Test
    public void contextMenuShowsInfoSetsARingtoneSharesAndDownloads() throws Exception {
        pick(6, 0);
        awaitInfo("Tone A");
        // The description comes from the AudioItem, not from the file's tags.
        assertEquals("A bundled one-second tone", dialogText(R.id.description_text));

        ShadowApplication shadowApp = shadowOf(app);
        // Settings may be written here; the storage permission is asked for with the action as code.
        pick(1, 0);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Nothing may start before the grant; the ringtone service starts only from the permission
        // result.
        assertNull(shadowApp.getNextStartedService());
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Code 1 matches the request made for group 1, so the screen carries out the ringtone
        // action for track 0.
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        Intent ringtone = shadowApp.getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(APP + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Tone A", ((AudioItem) ringtone.getParcelableExtra(APP + "SetRingtoneService.AUDIO_ITEM")).title);

        pick(4, 4);
        Intent share = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // This screen's share text fills listening_to with the title and URL joined by a space.
        assertEquals(app.getString(R.string.listening_to, title + " " + uri),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Download and play: the bound cache service fetches the track, then this track of this
        // playlist plays from the cache.
        pick(11, 4);
        // The target path is read from the start intent before settle runs the cache service, then
        // compared with the path AudioService reports for the track.
        String copy = shadowApp.peekNextStartedService().getStringExtra(APP + "extra.TO_PATH");
        settle();
        assertTrue(audio.isPlaying());
        assertEquals(uri, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
        assertEquals(copy, AudioService.getCachedPath(uri));
    }
}
