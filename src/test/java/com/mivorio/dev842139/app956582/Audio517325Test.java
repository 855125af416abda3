/*
 * Drives Audio517325 through its item click, transport buttons, menu modes, context entries and
 * refresh, checking the shared `audio` service, preferences, dialogs and toasts after each
 * `settle`. Unlike the parameterised tests, the services run on their own under `settle`, so a
 * click and its effect are checked without delivering intents by hand. Context entries are made
 * with the harness's `contextItem(group, position)` and passed straight to
 * `onContextItemSelected`.
 */
package com.mivorio.dev842139.app956582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Audio517325 as the app starts it: its services bound and run, the stream stand-in up. */
@RunWith(RobolectricTestRunner.class)
public class Audio517325Test extends AudioScreenHarness<Audio517325> {

  /**
   * The screen class is given directly, not looked up by name.
   */
  public Audio517325Test() {
    super(Audio517325.class);
  }

  /**
   * Throws if the dialog lacks the view, which makes a missing field fail the test.
   */
  private static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  @Test
  public void tappedTrackPlaysAndTheControlsDriveTheService() throws Exception {
    // Index 0 is Tone A; next then moves to index 1, Tone B, and prev returns to Tone A.
    screen.onItemClick(0);
    settle();
        assertTrue(audio.isPlaying());
    assertEquals("Tone A", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

    screen.findViewById(R.id.pause).performClick();
    settle();
    assertTrue(audio.isPaused());
    screen.findViewById(R.id.next).performClick();
    settle();
    assertEquals("Tone B", audio.getCurrentItem().title);
    screen.findViewById(R.id.prev).performClick();
    settle();
    assertEquals("Tone A", audio.getCurrentItem().title);
    assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
    settle();
    assertTrue(audio.isStopped());
  }

  @Test
  public void shuffleAndRepeatFromTheMenuAreKept() throws Exception {
    // Both modes are chosen before one `settle`, so both writes must survive together.
    shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
    shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
    settle();

    // Mode 0 is MODE_PRIVATE; the file is the one the other screens' tests read.
    SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev842139.app956582.AudioActivity", 0);
    assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
    assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, audio.getShuffleMode());
    assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, audio.getRepeatMode());
  }

  @Test
  public void liveStreamInfoShowsTheServersStatus() throws Exception {
    // Group 6 on position 2 opens the info dialog for the live stream, whose title carries the
    // now-playing line after a blank line.
    screen.onContextItemSelected(contextItem(6, 2));
    settle();

    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertEquals("Stand-in live stream\n\nStand-in tone A", text(info, R.id.title_text));
    // The listener count comes from the server, so only the fixed start is compared.
    assertTrue(text(info, R.id.shoutcast_text).startsWith("On the air\nListeners: "));
  }

  @Test
  public void bundledTrackInfoShowsItsTitleAndDescription() throws Exception {
    // For a bundled track, position 1, the status view is GONE rather than blank.
    screen.onContextItemSelected(contextItem(6, 1));
    settle();

    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertEquals("Tone B", text(info, R.id.title_text));
    assertEquals("A bundled tone of a second and a half", text(info, R.id.description_text));
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
  }

  @Test
  public void progressDialogWithNothingToFetchReportsTheFailure() throws Exception {
    // As when Android restores the progress dialog after the fetch has ended (pendingItem gone).
    screen.showDialog(3);
    settle();

    assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void refreshExpandsThePlaylistAgainWithTheSpinnerShowing() throws Exception {
    // Kept before the click, so the same item can be checked for its spinner both while EXPAND is
    // pending and after.
    MenuItem refresh = ReflectionHelpers.getField(screen, "refreshItem");
    assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
    // Peeked, not consumed, so `settle` can still deliver the EXPAND intent.
    Intent expand = shadowOf(app).peekNextStartedService();
    assertEquals("com.mivorio.dev842139.app956582.Audio517325.PlaylistManager.action.EXPAND", expand.getAction());
    // The action view stays expanded until the expanded list comes back.
    assertTrue(MenuItemCompat.isActionViewExpanded(refresh));

    settle();
    assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
    // Six tracks once EXPAND has run.
    assertEquals(6, audio.getPlaylist().size());
  }
}
