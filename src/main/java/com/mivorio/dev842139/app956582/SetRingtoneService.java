/*
 * onHandleIntent reads the item, folder and sound type, then picks a path by platform level. From
 * Android 10 on, addToMediaStore inserts a row and streams the track into it. Earlier, copyTrack
 * writes a real file and addFileToMediaStore registers that file's path. Both paths share
 * openTrack for the source, fileName for the name and soundValues for the common columns, and the
 * resulting uri becomes the system default for the type. IntentService handles one intent at a
 * time on its worker thread.
 */
package com.mivorio.dev842139.app956582;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (an asset, a downloaded or
 * remote track, a file) into the media store, in the public folder of that kind of sound, and
 * makes the copy the default. Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev842139.app956582.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev842139.app956582.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev842139.app956582.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app956582.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        // item is not checked for null: a missing extra fails inside the try, at item.isAsset() or
        // item.uri, and is answered with ERROR.
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the sound becomes the ringtone.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String result;
        try {
            // Android 10 and later write through RELATIVE_PATH and a content stream. Earlier
            // versions write a file and store its absolute path in the DATA column.
            final Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? addToMediaStore(item, folder, type) : addFileToMediaStore(copyTrack(item, folder, type), item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = BROADCAST_RINGTONE_SET;
        } catch (final IOException | RuntimeException ex) {
            ex.printStackTrace();
            result = BROADCAST_ERROR;
        }
        final Intent answer = new Intent(result);
        // A receiver's intent filter must list CATEGORY_DEFAULT to match this broadcast, because
        // every category of an intent has to be in the filter.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // This is reached on success and failure alike, so every non-null intent gets exactly one
        // answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** Before Android 10: copies the track into the public Ringtones, Notifications or Alarms folder. */
    private File copyTrack(final AudioItem item, final String folder, final int type) throws IOException {
        final File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        // FileOutputStream does not create parent folders, so the folder must exist before the
        // file is opened.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        // An existing file with the same name is overwritten. For example, tracks .../a/tone.mp3
        // and .../b/tone.mp3 both end up as tone.mp3 in the same folder.
        final File file = new File(directory, fileName(item));
        try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        return file;
    }

    private InputStream openTrack(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "tones" and uri "bell.mp3" open the asset "tones/bell.mp3". A
            // null or empty folder opens "bell.mp3" at the asset root.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            // A non-null path from AudioService.getCachedPath is read as a local file; null falls
            // back to opening the URL over the network.
            final String cachedPath = AudioService.getCachedPath(item.uri);
            return cachedPath != null ? new FileInputStream(cachedPath) : new URL(item.uri).openStream();
        }
        // Any other item's uri is used directly as a file-system path.
        return new FileInputStream(item.uri);
    }

    private static String directoryFor(final int type) {
        // Any type other than notification or alarm, including an unknown value, uses the
        // Ringtones folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * From Android 10 on: a media store entry in the public folder of the sound's kind, the track
     * copied into it.
     */
    private Uri addToMediaStore(final AudioItem item, final String folder, final int type) throws IOException {
        final String name = fileName(item);
        // The source is opened before the row is inserted, so a missing source fails before any
        // media store row exists.
        try (InputStream in = openTrack(item, folder)) {
            final ContentValues values = soundValues(item, name, type);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // This is the same public folder name that copyTrack uses before Android 10.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
            final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                copy(in, out);
            }
            return uri;
        }
    }

    /** Before Android 10: the copy's media store entry by its path; an older one for the path is replaced. */
    private Uri addFileToMediaStore(final File file, final AudioItem item, final int type) throws IOException {
        final String path = file.getAbsolutePath();
        final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting the row for this path first keeps repeated runs for the same file, which
        // copyTrack has just overwritten, from adding duplicate entries.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        final ContentValues values = soundValues(item, file.getName(), type);
        // The DATA column ties the new row to the file that copyTrack wrote.
        values.put(MediaStore.MediaColumns.DATA, path);
        final Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }

    private static ContentValues soundValues(final AudioItem item, final String name, final int type) {
        final String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        final ContentValues values = new ContentValues();
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For the three known types exactly one of these flags is true; any other type leaves all
        // three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    private static String fileName(final AudioItem item) throws IOException {
        final String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            throw new IOException("No file name in " + item.uri);
        }
        return name;
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        // read returns -1 only at end of stream; a read of zero bytes simply loops again.
        for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
            out.write(buffer, 0, count);
        }
    }
}
