/*
 * Opens one of two screens through the playlist-manager handshake, then drives list taps,
 * transport buttons, menu items and context-menu entries, and checks the effects on the shared
 * `audio` service, the preferences and the intents started. Nothing runs by itself: every intent
 * the screen sends a service is pulled from the application's started-service queue by
 * `nextService` and handed over with `services.deliver`, so each test replays the calls in the
 * order Android would. The per-screen differences are the constructor arguments: list size, a
 * title, the prefixes of the screen's info fields and the list row to download.
 */
package com.mivorio.dev842139.app956582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import java.util.Arrays;
import java.util.List;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio517313 and Audio517314 as the root screen opens them: their playlists expanded by their managers
 * from the stream server stand-in, played in the real AudioService, and their own track-info, ringtone
 * and share paths. One run per screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio517313And314Test extends AudioScreenHarness<MivorioActivity> {

    /**
     * Each row is, in order, the screen name, expanded track count, title at row 4, info-field
     * prefix, field holding the unreachable address, and download row; `{0}` makes the screen name
     * the run's label.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The counts follow the list layout: 2 tones + 1 live stream + 3 playlist tracks + 1
        // download = 7, and with 2 playlist tracks, 6. The download row is always the last index,
        // 6 or 5.
        return Arrays.asList(new Object[][] {
                {"Audio517313", 7, "Stand-in tone B", "info", "lastHtml", 6},
                {"Audio517314", 6, "Stand-in download", "trackInfo", "lastBadHtml", 5}});
    }

    /** Two tones, the live stream, the three tracks of playlist.m3u or two of stations.pls, the download. */
    private final int expandedTrackCount;
    /**
     * Title expected in row index 4, the fifth row.
     */
    private final String fifthTitle;
    /** The screen's fields for dialog 2 (prefix + Title, Shoutcast, Description) and the unreachable stream. */
    private final String infoFields;
    /**
     * Name of the screen field that keeps the last address whose status could not be fetched.
     */
    private final String lastUrlField;
    /**
     * Zero-based row of the remote download, used with the download group of the context menu.
     */
    private final int downloadRow;

    /**
     * Runs once per row of `screens()`, with the arguments in the same order as the row.
     */
    public Audio517313And314Test(String screenName, int expandedTrackCount, String fifthTitle, String infoFields,
            String lastUrlField, int downloadRow) {
        super(screenNamed(screenName));
        this.expandedTrackCount = expandedTrackCount;
        this.fifthTitle = fifthTitle;
        this.infoFields = infoFields;
        this.lastUrlField = lastUrlField;
        this.downloadRow = downloadRow;
    }

    /** No saved list yet: LOAD answers PLAYLIST_NOT_LOADED, and the screen asks for EXPAND. */
    @Override
    void open() throws Exception {
        // `setup()` takes the activity through create, start and resume, so the screen has already
        // sent its LOAD request when `open` pulls it.
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        // LOAD must come first: only after it finds no saved list does the screen send EXPAND, and
        // `runManager` fails if the next manager intent has another action.
        runManager(APP + screenClass.getSimpleName() + ".PlaylistManager.action.LOAD");
        runManager(APP + screenClass.getSimpleName() + ".PlaylistManager.action.EXPAND");
    }

    /** Runs the next intent the screen sent its playlist manager, as Android runs an IntentService. */
    private void runManager(String action) throws Exception {
        // Checks the action before delivering, so a screen that skips or reorders the handshake
        // fails here and not later.
        Intent intent = nextService(manager());
        assertEquals(action, intent.getAction());
        services.deliver(intent);
    }

    /**
     * Consumes started-service intents until one targets `service`; intents for other services
     * that come before it are dropped.
     */
    private Intent nextService(Class<?> service) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            // Fails as soon as the queue runs dry, so a missing start is reported with the
            // expected service's name, not as a null component.
            assertNotNull("nothing started for " + service.getSimpleName(), intent);
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    /** Long-presses a row and picks the context menu entry of the group. */
    private void contextGroup(int position, int group) {
        // Builds a real context menu from the row's own `createContextMenu`, so the test picks the
        // items the screen adds for that row.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items are matched by group id, not title; the first item of the group wins.
            if (item.getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(item));
                // Runs the work the selection posted, such as showing a dialog or starting a
                // service, before the test looks for it.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no context menu entry of group " + group);
    }

    /**
     * The field name is the prefix plus `field`: with prefix "info", `info("Title")` reads
     * `infoTitle`; with "trackInfo" it reads `trackInfoTitle`.
     */
    private String info(String field) {
        return ReflectionHelpers.getField(screen, infoFields + field);
    }

    private String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // A view that is gone or invisible counts as empty text, so a hidden field and a blank one
        // compare the same.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void listsItsExpandedPlaylistAndPlaysATappedTrackInTheService() throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Expects the 7 or 6 rows from the expansion in `open`.
        assertEquals(expandedTrackCount, list.getAdapter().getItemCount());
        assertEquals(fifthTitle, text(row(4), android.R.id.text1));

        // Tapping row 1 must send the play action with track index 1, and the title only changes
        // after the intent is delivered.
        row(1).performClick();
        Intent play = nextService(AudioService.class);
        assertEquals(audio.getPlayAction(), play.getAction());
        assertEquals(1, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        services.deliver(play);
        assertEquals("Tone B", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Each control sends one service intent; delivering it before the next click keeps the
        // service in step with the buttons. From Tone B at index 1, next goes to index 2, the live
        // stream, and prev comes back.
        screen.findViewById(R.id.pause).performClick();
        services.deliver(nextService(AudioService.class));
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.next).performClick();
        services.deliver(nextService(AudioService.class));
        assertEquals("Stand-in live stream", audio.getNowPlayingText());
        screen.findViewById(R.id.prev).performClick();
        services.deliver(nextService(AudioService.class));
        assertEquals("Tone B", audio.getNowPlayingText());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        services.deliver(nextService(AudioService.class));
        assertTrue(audio.isStopped());
    }

    @Test
    public void shuffleAndRepeatButtonsAreKeptInThePreferences() throws Exception {
        // One click turns shuffle on. Two clicks on repeat reach ALL_TRACKS, and the menu item
        // then sets it to OFF.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_off));

        // Modes are stored in the preference file named after the app prefix plus "AudioActivity",
        // as enum names.
        android.content.SharedPreferences modes =
                app.getSharedPreferences(APP + "AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("OFF", modes.getString("REPEAT_MODE", null));
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
    }

    @Test
    public void refreshExpandsThePlaylistAgainFromTheStandIn() throws Exception {
        // Kept to check that refresh installs a new Playlist object instead of changing the old
        // one.
        Playlist before = audio.getPlaylist();

        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // Refresh sends EXPAND straight away, with no LOAD first.
        runManager(APP + screenClass.getSimpleName() + ".PlaylistManager.action.EXPAND");

        assertNotSame(before, audio.getPlaylist());
        assertEquals(expandedTrackCount, audio.getPlaylist().size());
        // `readStatus` is called statically on the manager class, with the screen passed as a
        // ContextWrapper, to confirm the expanded list was stored.
        assertEquals(PlaylistStatus.SAVED, ReflectionHelpers.callStaticMethod(manager(), "readStatus", ClassParameter.from(android.content.ContextWrapper.class, screen)));
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndTheLiveStreamsStatusOrJustItsTitleWhenTheServerIsDown() throws Exception {
        // Row 0 is a bundled tone, so the dialog shows its own title and description.
        contextGroup(0, 6);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("A bundled one-second tone", text(dialog, R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        // Robolectric prepares a dialog only when it creates it: the shown dialog 2 is read from
        // the fields onPrepareDialog fills it from.
        contextGroup(2, 6);
        // Dialog id 2 is the one used for the live stream in row 2.
        assertEquals(Integer.valueOf(2), shadowOf(screen).getLastShownDialogId());
        assertEquals("Stand-in live stream\n\nStand-in tone A", info("Title"));
        // Only the start of the status is fixed; the rest depends on what the server reports.
        assertTrue(info("Shoutcast").startsWith("On the air"));

        // With the server down, the title loses its now-playing line, the status is empty and the
        // description is still shown.
        server.stop();
        contextGroup(2, 6);
        assertEquals("Stand-in live stream", info("Title"));
        assertEquals("", info("Shoutcast"));
        assertEquals("A live stream from the stand-in server", info("Description"));
        // The unreachable stream is remembered: the next request shows its title without a fetch.
        assertEquals("http://localhost:8765/live", ReflectionHelpers.getField(screen, lastUrlField));
    }

    @Test
    public void setsATrackAsRingtoneAfterThePermissionsAndSharesAnotherOne() throws Exception {
        // Group 1 on row 1 sets Tone B as the ringtone; no service starts until the permission
        // result is handled.
        contextGroup(1, 1);
        // The storage permission is asked for first, with the menu group as its request code.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // The screen is handed the result by hand because the test runner does not call it back
        // after the grant.
        screen.onRequestPermissionsResult(1, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        Intent ringtone = nextService(SetRingtoneService.class);
        assertEquals("Tone B", ((AudioItem) ringtone.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        assertEquals(android.media.RingtoneManager.TYPE_RINGTONE,
                ringtone.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));

        // Group 4 on the live stream row builds the share text as "Listening to " + title + " " +
        // address.
        contextGroup(2, 4);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Stand-in live stream http://localhost:8765/live",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsARemoteTrackIntoTheCacheAndPlaysItFromThere() throws Exception {
        String uri = "http://localhost:8765/download.wav";
        // Group 11 on the last row downloads the remote track; `settle` then runs the services
        // until the download and the play it triggers are done.
        contextGroup(downloadRow, 11);
        settle();

        assertTrue(audio.isPlaying());
        assertEquals(uri, audio.getCurrentItem().uri);
        // Not streaming plus a cached path shows playback comes from the cached file, not the
        // network.
        assertFalse(audio.isStreaming());
        assertNotNull(AudioService.getCachedPath(uri));
    }
}
