/*
 * Covers the notification-sound and cache-download context entries of two screens, one run per
 * screen. The notification path is replayed step by step: write-settings access is denied through
 * AppOps, the screen's dialog sends the user to the system settings screen, the result comes back
 * with access allowed, and only then is storage permission asked for and the sound set. Both tests
 * lean on the harness's `contextMenu`, `position`, `settle` and `services`.
 */
package com.mivorio.dev842139.app956582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Audio517319 and Audio517322 as the root screen opens them: the current time blinking while paused,
 * set as notification sound, and download to the cache. One run per screen; the list and controls,
 * shuffle and repeat, refresh, track info and share are in Audio517272And319And322Test.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio517319And322Test extends AudioScreenHarness<MivorioActivity> {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // One row per screen name; the constructor turns the name into the screen class.
        return Arrays.asList(new Object[][] {{"Audio517319"}, {"Audio517322"}});
    }

    public Audio517319And322Test(String screenName) {
        super(screenNamed(screenName));
    }

    @Test
    public void setAsNotificationSoundAsksForThePermissionsThenSetsIt() throws Exception {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes the app lack write-settings access, so the screen must send the user
        // to the settings screen first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // The entry is found by its string resource, so the test does not depend on its group id.
        contextMenu(0, R.string.audio_context_menu_notification_sound);

        // First the app is sent to the system's write-settings screen ...
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is granted before the result is delivered, so the screen sees it allowed when it
        // checks again on return.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // ... then asked for the storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Nothing may start before the storage permission is granted.
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reuses the request code the screen chose, so the test does not need to know it.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs the ringtone service until it has written the default notification sound.
        settle();

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void downloadCachesTheRemoteTrack() throws Exception {
        String uri = "http://localhost:8765/download.wav";
        // The row is found by title, so the test holds whatever the download row's index is on
        // either screen.
        contextMenu(position("Stand-in download"), R.string.audio_context_menu_download);

        // The download is read back from the cache service, so the check is on the cache index and
        // not on the screen.
        AudioCacheService cache = services.cache();
        assertTrue(cache.isDownloaded(uri));
        // A non-empty file shows the bytes were written, not just an entry created.
        assertTrue(new File(cache.getPath(uri)).length() > 0);
    }
}
