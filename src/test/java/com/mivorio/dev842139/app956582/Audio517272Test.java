/*
 * Robolectric tests for what only Audio517272 does. They cover playback outliving the screen,
 * setting a ringtone once the storage permission is granted, and caching a remote track to play it
 * or delete it again. Each test drives the screen through the harness's row and context-menu
 * helpers, then checks AudioService, RingtoneManager or the cache directly.
 */
package com.mivorio.dev842139.app956582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * Audio517272 opened as the root screen opens it, with the real AudioService bound and the services it
 * starts run, against the stream server stand-in on the port its track arrays name: its own ringtone
 * and download paths. The list and the playback controls, shuffle and repeat, refresh, track info
 * (also with the server down) and share, done as Audio517319 and Audio517322 do them, are in
 * Audio517272And319And322Test.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio517272Test extends AudioScreenHarness<Audio517272> {

    public Audio517272Test() {
        super(Audio517272.class);
    }

    @Test
    public void leavingTheScreenLeavesTheTrackPlaying() throws Exception {
        row(1).performClick();
        settle();

        // Destroying the activity must not stop the service's playback.
        controller.pause().stop().destroy();
        assertTrue(audio.isPlaying());
    }

    @Test
    public void setAsRingtoneAsksForTheStoragePermissionThenSetsIt() throws Exception {
        contextMenu(0, R.string.audio_context_menu_ringtone);

        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals("[" + Manifest.permission.WRITE_EXTERNAL_STORAGE + "]", Arrays.toString(request.requestedPermissions));
        // Until the permission result arrives, the default ringtone stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is fed back by hand, because Robolectric does not answer a permission request
        // itself.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aDownloadIsCachedThenPlaysFromTheCache() throws Exception {
        String uri = "http://localhost:8765/download.wav";
        contextMenu(6, R.string.audio_context_menu_download_and_play);

        assertTrue(audio.isPlaying());
        assertEquals(uri, audio.getCurrentItem().uri);
        // Not streaming means the track plays from the cached file, which getCachedPath must then
        // report.
        assertFalse(audio.isStreaming());
        assertNotNull(AudioService.getCachedPath(uri));
    }

    @Test
    public void theMenuOffersDownloadForARemoteTrackAndDeleteDownloadOnceItIsCached() throws Exception {
        String uri = "http://localhost:8765/download.wav";
        contextMenu(6, R.string.audio_context_menu_download);
        assertTrue(services.cache().isDownloaded(uri));

        // Once the track is cached, the same row offers Delete download, and picking it removes
        // the cache entry.
        contextMenu(6, R.string.audio_context_menu_delete_download);
        assertFalse(services.cache().isDownloaded(uri));
    }
}
