/*
 * Runs three list screens end to end under Robolectric against a running StreamServer, with
 * AsyncTasks run inline and every media source reporting a fixed duration. Each test calls
 * playAndShowTrackInfo with a screen class, the row count it expects and the description line the
 * stream's info dialog should show. That helper opens the screen, lays out its RecyclerView,
 * refreshes through the menu, plays and pauses a row, then reads track-info dialogs through
 * trackInfo. services.settle() follows every user action so started services and broadcasts finish
 * before anything is asserted. tearDown destroys the screen before it stops the server and the
 * services.
 */
package com.mivorio.dev842139.app956582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.StreamServer;

/**
 * Audio517317, Audio517320 and Audio517324 as the app starts them, with the real AudioService bound
 * and their playlist managers run on what the screens send: each expands its playlist from the
 * stream server stand-in, plays a tapped track, pauses it, and shows the track info of a bundled
 * track and of the live stream, its title alone once the server is down, and the error toast when no
 * track is pending.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioListScreensTest {

    private Application app;
    private AudioService audioService;
    private StreamServer server;
    private ScreenServices services;
    /**
     * Set only by playAndShowTrackInfo; it stays null when a test fails before building the
     * screen, which is why tearDown checks it.
     */
    private ActivityController<? extends AudioListActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs every AsyncTask synchronously on the calling thread, so a playlist expansion has
        // finished by the time services.settle() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // MediaInfo(1500, 0) gives every data source a 1500 ms duration and no preparation delay,
        // so preparing and starting need no clock advance.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        services = new ScreenServices(app);
        audioService = services.audio();
        // Started in setUp, before any screen is built, so the expansion run while the screen is
        // set up can already reach it.
        server = ScreenServices.startStandIn();
    }

    @After
    public void tearDown() {
        // Closed, so its receivers leave the app-wide broadcast manager.
        if (controller != null) {
            // Follows the lifecycle order, since Robolectric's controller expects a screen to be
            // paused and stopped before it is destroyed.
            controller.pause().stop().destroy();
        }
        server.stop();
        services.stop();
    }

    /** Track info from the track's context menu: dialog 2's text at a row, or null when none shows. */
    private String trackInfo(AudioListActivity screen, int position, int textId) throws Exception {
        // Robolectric's showDialog prepares a dialog only when it creates it: dialog 2 is built anew.
        screen.removeDialog(2);
        // The item's group is the action the screen dispatches on and its id is the row position,
        // so one call asks for the info of the track at that row.
        screen.onContextItemSelected(new RoboMenu(screen).add(6, position, 0, R.string.audio_context_menu_track_info));
        // Lets the service work started by the request finish, so the dialog holds fetched text
        // before it is read.
        services.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be hidden or may be another dialog without the title view; either
        // case counts as no track info shown.
        if (!dialog.isShowing() || dialog.findViewById(R.id.title_text) == null) {
            return null;
        }
        return ((TextView) dialog.findViewById(textId)).getText().toString();
    }

    private void playAndShowTrackInfo(Class<? extends AudioListActivity> screenClass, int tracks,
            String streamDescription) throws Exception {
        // setup() takes the screen through create, start and resume, which binds AudioService and
        // starts the first expansion.
        controller = Robolectric.buildActivity(screenClass).setup();
        AudioListActivity screen = controller.get();
        services.settle();

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView binds no rows until it is measured and laid out; the exact 480 by 1600
        // size leaves room for every row the tests touch, so findViewHolderForAdapterPosition does
        // not return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        assertEquals(tracks, list.getAdapter().getItemCount());
        // Refresh from the menu: expanded again and saved.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // peekNextStartedService reads the started intent without taking it off Robolectric's
        // queue.
        assertEquals(screen.getManagerPrefix() + "action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
        services.settle();
        // After settling, the manager reports its refreshed playlist as SAVED and the row count is
        // unchanged.
        assertEquals(PlaylistStatus.SAVED, screen.readManagerStatus());
        assertEquals(tracks, list.getAdapter().getItemCount());

        // Tap the second bundled tone: it plays in AudioService and the screen shows it.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Carries the tap through to AudioService before isPlaying is checked.
        services.settle();
        assertTrue(audioService.isPlaying());
        assertEquals("Tone B", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // While a track plays the pause button is visible; after pausing, the play button takes
        // its place.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.pause).performClick();
        services.settle();
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // A bundled track's info: its title; the live stream's: the server's status.
        assertEquals("Tone B", trackInfo(screen, 1, R.id.title_text));
        // Row 2 is the live stream, whose dialog fills shoutcast_text from the server's status.
        assertTrue(trackInfo(screen, 2, R.id.shoutcast_text).startsWith("On the air"));
        // Both views come from the dialog the preceding trackInfo call left showing.
        TextView descriptionHeading = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_heading);
        TextView description = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text);
        // Heading and text are joined as "heading: text", so Audio517320 yields "Location: "
        // followed by the stream's address.
        assertEquals(streamDescription, descriptionHeading.getText() + ": " + description.getText());
        // With the server down, the stream's info is its title alone.
        server.stop();
        // Clears earlier toasts so the assertNull below checks only this info request.
        ShadowToast.reset();
        assertEquals("Stand-in live stream", trackInfo(screen, 2, R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        // A failed status fetch for the stream shows no error toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        // The progress dialog shown with no track to fetch closes with the error toast.
        screen.showDialog(3);
        services.settle();
        // The screen closes that dialog and reports the failure as the unable_to_get_track_info
        // toast.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audio517317PlaysAndShowsTrackInfo() throws Exception {
        // two tones, the live stream, the feed's two episodes, the download
        playAndShowTrackInfo(Audio517317.class, 6, "Description: A live stream from the stand-in server");
    }

    @Test
    public void audio517320PlaysAndShowsTrackInfo() throws Exception {
        // two tones, the live stream, the PLS playlist's two entries, the download
        // This screen shows a track's location in place of its description.
        playAndShowTrackInfo(Audio517320.class, 6, "Location: http://localhost:8765/live");
    }

    @Test
    public void audio517324PlaysAndShowsTrackInfo() throws Exception {
        // two tones, the live stream, the M3U playlist's three entries, the download
        playAndShowTrackInfo(Audio517324.class, 7, "Description: A live stream from the stand-in server");
    }
}
