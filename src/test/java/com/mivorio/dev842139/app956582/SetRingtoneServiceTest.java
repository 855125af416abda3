/*
 * Runs SetRingtoneService's onHandleIntent twice on one instance and records, in order, the short
 * name of each RINGTONE_SET or ERROR broadcast it sends. The first run sets an existing asset as
 * the notification sound. It expects success, a notification URI whose content is byte-for-byte
 * the asset, and an untouched ringtone. The second run asks for a missing asset as the ringtone
 * and expects ERROR, with the ringtone still unset.
 */
package com.mivorio.dev842139.app956582;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** "Set as notification sound" as the screens ask it of SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefixes both the broadcast actions and the extras of the service.
     */
    private static final String SERVICE = "com.mivorio.dev842139.app956582.SetRingtoneService.";

    @Test
    public void setsABundledTrackAsNotificationSoundOrReportsTheError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the prefix, so the list prints as "[RINGTONE_SET,
                // ERROR]".
                answers.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);

        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("Tone A", "", "tone_a.wav", AudioItem.TrackType.ASSET));
        intent.putExtra(SERVICE + "AUDIO_FOLDER", "");
        intent.putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        // Called directly on the test thread, so the copy and the broadcast happen before the
        // looper is idled.
        service.onHandleIntent(intent);
        // Delivers the broadcasts that were posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[RINGTONE_SET]", answers.toString());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        // Asking for the notification slot must not also set the ringtone slot.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // Reading back through the content resolver shows the audio was really copied, not just
        // that a URI was stored.
        try (InputStream asset = app.getAssets().open("tone_a.wav");
             InputStream copy = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }

        // A track that is nowhere cannot be copied: ERROR, and the ringtone stays unset.
        intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("Gone", "", "gone.wav", AudioItem.TrackType.ASSET));
        // The same intent is reused, so the folder extra carries over and only the item and the
        // type change; switching to TYPE_RINGTONE checks the failure against a slot known to be
        // unset.
        intent.putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The list keeps entries across both runs, so the second answer is appended after the
        // first.
        assertEquals("[RINGTONE_SET, ERROR]", answers.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
