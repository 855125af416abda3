/*
 * Parameterized Robolectric test. Each row names a screen and the track count of its expanded
 * playlist, and AudioScreenHarness opens that screen with its services before every test. The
 * tests act on rows, buttons, menus and dialogs, then check the result both in the views and in
 * the bound audio service. The main looper is advanced where the screen uses timers, and settle()
 * lets background work finish before any assertion that depends on it.
 */
package com.mivorio.dev842139.app956582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.SeekBar;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * What Audio517272, Audio517319 and Audio517322 do alike: the expanded list and the playback controls,
 * shuffle and repeat, refresh from the stand-in, track info of a bundled track and of the live stream
 * (also with its server down, and fetched again after the screen turns), share. One run per screen;
 * what each does its own way is in Audio517272Test and Audio517319And322Test.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio517272And319And322Test extends AudioScreenHarness<MivorioActivity> {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The name is resolved to a class by screenNamed; the count is what the list and refresh
        // tests expect from getItemCount.
        return Arrays.asList(new Object[][] {{"Audio517272", 7}, {"Audio517319", 7}, {"Audio517322", 6}});
    }

    /** Two tones, the live stream, the stand-in's playlist.m3u (three) or podcast feed (two), the download. */
    private final int expandedTrackCount;

    public Audio517272And319And322Test(String screenName, int expandedTrackCount) {
        // The harness receives the class for the row's screen, so every test runs once per screen.
        super(screenNamed(screenName));
        this.expandedTrackCount = expandedTrackCount;
    }

    @Test
    public void whilePausedTheCurrentTimeBlinks() throws Exception {
        // Row 1 is Tone B. Something must be playing for pause to have an effect.
        row(1).performClick();
        settle();
        click(R.id.pause);
        // After 500 ms on the paused clock, the current-time label must be hidden. Pressing play
        // must show it again at once, without advancing the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void listsTheExpandedTracksAndTheControlsDriveTheService() throws Exception {
        assertEquals(expandedTrackCount, list().getAdapter().getItemCount());
        assertEquals("Tone B", ((TextView) row(1).findViewById(android.R.id.text1)).getText().toString());

        row(1).performClick();
        settle();
        assertTrue(audio.isPlaying());
        assertEquals("tone_b.wav", audio.getCurrentItem().uri);
        assertEquals("Tone B", text(R.id.track_title));
        // A total of 0:03 means the duration lies between 3000 and 3999 ms, since formatting drops
        // the leftover milliseconds.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // One second of looper time lets progress updates run. progress / 1000 is 1 for any
        // position from 1000 to 1999 ms, so the check does not depend on exact timing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(DURATION, seekBar.getMax());
        assertEquals(1, seekBar.getProgress() / 1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());

        // Next from Tone B (row 1) goes to row 2, the live stream; prev returns to Tone B.
        click(R.id.next);
        assertEquals("Stand-in live stream", audio.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Tone B", audio.getNowPlayingText());
        // Stop is a menu item, not a button, so it goes through clickMenuItem.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        settle();
        assertTrue(audio.isStopped());
    }

    @Test
    public void refreshExpandsThePlaylistAgainFromTheStandIn() throws Exception {
        // The playlist object from before the refresh; a different object afterwards shows the
        // expansion ran again.
        Playlist before = managerPlaylist();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item's action view is expanded while the expansion service runs and
        // collapsed once settle lets it finish.
        assertFalse(refresh.isActionViewExpanded());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // The action is built from the screen's simple name, so each screen starts its own
        // PlaylistManager action.
        assertEquals(APP + screenClass.getSimpleName() + ".PlaylistManager.action.EXPAND",
                shadowOf(app).peekNextStartedService().getAction());
        assertTrue(refresh.isActionViewExpanded());
        settle();

        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(before, managerPlaylist());
        assertEquals(expandedTrackCount, list().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoShowsABundledTracksTagsAndTheStreamsStatus() throws Exception {
        DataSource asset;
        // Metadata must be registered under the same DataSource the screen will give the
        // retriever: the asset's descriptor, start offset and length.
        try (AssetFileDescriptor afd = app.getAssets().openFd("tone_a.wav")) {
            asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        // Row 0 is Tone A, a bundled asset. Artist and year come from the retriever, while the
        // title comes from the item.
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone A", infoText(R.id.title_text).getText().toString());
        assertEquals("Tone maker", infoText(R.id.artist_text).getText().toString());
        assertEquals("2020", infoText(R.id.year_text).getText().toString());
        // A bundled file has no stream status, so the shoutcast line is hidden.
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it each time.
        screen.removeDialog(2);
        // Row 2 is the live stream. Its title joins the item title and the current song with a
        // blank line, and the artist line is hidden.
        contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Stand-in live stream\n\nStand-in tone A", infoText(R.id.title_text).getText().toString());
        // Only the start is compared, so the listener count that follows is not pinned down.
        assertTrue(infoText(R.id.shoutcast_text).getText().toString().startsWith("On the air\nListeners: "));
        assertEquals(View.GONE, infoText(R.id.artist_text).getVisibility());
    }

    @Test
    public void aTrackInfoFetchRestoredBeforeThePlaylistLoadsShowsTheBundledTrack() throws Exception {
        // The screen turns while the tags are still being read.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // With an executor that drops every task, this fetch never runs, and the screen is
        // recreated while it is still pending.
        contextMenu(0, R.string.audio_context_menu_track_info);
        // From here on, tasks run at once on the calling thread, so the fetch started after
        // recreation completes during settle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.recreate();
        // recreate replaces the activity instance, so screen must be read again from the
        // controller.
        screen = controller.get();
        // Android restores the progress dialog, which fetches again, before the playlist has loaded;
        // Robolectric restores no managed dialog, so the test shows it.
        screen.showDialog(3);
        settle();
        // The title still comes from row 0's bundled item, even though the dialog was shown before
        // the playlist loaded.
        assertEquals("Tone A", infoText(R.id.title_text).getText().toString());
    }

    @Test
    public void shareOffersTheTrack() throws Exception {
        // Row 1 is Tone B; this screen's share text holds the title alone.
        contextMenu(1, R.string.audio_context_menu_share);

        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone B", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAStreamWhoseServerIsDownShowsTheTitleOnlyAndNoItemGivesTheErrorToast() throws Exception {
        server.stop();
        server = null;

        contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Stand-in live stream", infoText(R.id.title_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
        // The failed stream is remembered, so it is not asked again.
        assertEquals("http://localhost:8765/live", ReflectionHelpers.getField(screen, "lastBadHtml"));
        ShadowDialog.getLatestDialog().dismiss();

        // The progress dialog shown with no track to fetch closes with the error toast.
        screen.showDialog(3);
        settle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatGoToTheServiceAndAreKept() throws Exception {
        // Both modes are set before any track plays. Playing row 0 afterwards shows that the
        // service received them.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // One press of repeat selects ONE_TRACK, as the assertion below confirms.
        click(R.id.indicator_repeat);
        row(0).performClick();
        settle();
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, audio.getRepeatMode());
        // The menu item sets ALL_TRACKS directly, replacing the button's ONE_TRACK.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // A screen opened later starts with the modes chosen here.
        controller.pause().stop().destroy();
        // A fresh screen instance must check the stored modes in its menu rather than the
        // defaults.
        open();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }
}
