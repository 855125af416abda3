/*
 * Covers Audio517326's context entries: track info for the live stream and for a remote file,
 * ringtone, share and download. Each test finds a row by its address through
 * `audio.getPlaylist().indexOfUri`, builds the matching item with the overload below and passes it
 * to `onContextItemSelected`, then settles the services. Shadow state such as file metadata,
 * granted permissions and the running server is set before the entry is picked.
 */
package com.mivorio.dev842139.app956582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Audio517326 as the app starts it: its services bound and run, the stream stand-in up. */
@RunWith(RobolectricTestRunner.class)
public class Audio517326Test extends AudioScreenHarness<Audio517326> {

  /**
   * Addresses served by the local server the harness starts.
   */
  private static final String LIVE = "http://localhost:8765/live";
  private static final String DOWNLOAD = "http://localhost:8765/download.wav";

  public Audio517326Test() {
    super(Audio517326.class);
  }

  /** A context menu item as onCreateItemContextMenu makes it, for the track of this address. */
  private MenuItem contextItem(int group, String uri) {
    // Resolves the row from the current playlist, so a change in list order does not move the test
    // to another track.
    return contextItem(group, audio.getPlaylist().indexOfUri(uri));
  }

  @Test
  public void streamServerDownShowsNoStatusAndIsNotAskedAgain() throws Exception {
    // With the server down, the info dialog still opens with the title alone and the status view
    // GONE.
    server.stop();
    screen.onContextItemSelected(contextItem(6, LIVE));
    settle();
    Dialog info = ShadowDialog.getLatestDialog();
    assertEquals("Stand-in live stream", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

    // The server is back, yet the status stays empty: the screen remembers the failed address and
    // does not fetch it again.
    server = ScreenServices.startStandIn();
    screen.onContextItemSelected(contextItem(6, LIVE));
    settle();
    assertEquals("", screen.trackInfoShoutcast);
  }

  @Test
  public void remoteFileInfoShowsItsTags() throws Exception {
    // The metadata is registered for a data source built from DOWNLOAD with an empty header map,
    // and the dialog's artist and year come from it.
    DataSource source = DataSource.toDataSource(DOWNLOAD, new HashMap<String, String>());
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in band");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
    screen.onContextItemSelected(contextItem(6, DOWNLOAD));
    settle();

    Dialog info = ShadowDialog.getLatestDialog();
    assertEquals("Stand-in download", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    assertEquals("Stand-in band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
    assertEquals("2001", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
  }

  @Test
  public void ringtoneAsksForStorageThenSetsTheTrack() throws Exception {
    // The bundled tone is found by its address "tone_a.wav".
    screen.onContextItemSelected(contextItem(1, "tone_a.wav"));
    // The permission request shows up as a started activity with the request-permissions action.
    Intent ask = shadowOf(app).getNextStartedActivity();
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());

    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Request code 1 matches the group of the ringtone entry.
    screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    // Peeked so that `settle` still delivers it to SetRingtoneService.
    Intent set = shadowOf(app).peekNextStartedService();
    assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
    assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
    // Only after the service has run is the default ringtone set.
    settle();
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
  }

  @Test
  public void shareSendsTheTrackTitleAndAddress() throws Exception {
    // Only that the text contains title and address is checked, not its exact wording.
    screen.onContextItemSelected(contextItem(4, LIVE));

    Intent share = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Stand-in live stream"));
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(LIVE));
  }

  @Test
  public void downloadGoesToTheCache() throws Exception {
    // The harness's `contextMenu` builds the menu and picks the download entry by its string.
    contextMenu(audio.getPlaylist().indexOfUri(DOWNLOAD), R.string.audio_context_menu_download);
    assertTrue(services.cache().isDownloaded(DOWNLOAD));
  }
}
