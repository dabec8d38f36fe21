/*
 * Runs on the IntentService's worker thread, one intent at a time, so the file copy and
 * media-store calls stay off the main thread. It picks the shared folder from the sound type and
 * copies the track there. It then adds the file to the media store and sets the new uri as the
 * system default for that type. Before Android 10 it writes the file itself and registers its
 * path. From Android 10 it asks the media store for a uri and writes through it. Any failure, I/O
 * or runtime, becomes an error broadcast instead of a crash.
 */
package com.sylarel.lasersounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies its sound to the shared
 * folder for that kind of sound, makes it known to the MediaStore as one, and sets it as the
 * default of its type. Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.sylarel.lasersounds.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.sylarel.lasersounds.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.sylarel.lasersounds.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.sylarel.lasersounds.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.sylarel.lasersounds.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.sylarel.lasersounds.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without a type extra it sets the ringtone; the notification and alarm types need their
        // extra.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the success broadcast and is replaced only when a step throws.
        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        try {
            // Any type other than notification or alarm goes to the ringtones folder.
            String dirName = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            // The file keeps the last part of the track's url as its name, so two tracks with the
            // same file name land on the same name.
            String name = Uri.parse(item.url).getLastPathSegment();

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guesses the type from the file name's extension only.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Only the flag for the chosen type is true, so the sound appears in that one system
            // picker.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store refuses a given _data: it places the file in
                // the shared folder itself, and the copy is written through its uri.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // If insert returns null nothing is copied, and the null check below reports it.
                if (uri != null) copy(item, folder, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                // Fails early with a clear message when the folder cannot be made, before opening
                // the file.
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Unable to make " + dir);
                File file = new File(dir, name);
                copy(item, folder, new FileOutputStream(file));
                // Before Android 10 the entry points at the copied file through its path, so the
                // copy must be finished before the insert.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // Covers both branches: a failed insert turns into an error broadcast.
            if (uri == null) throw new IOException("The media store did not take " + name);
            // Sets the default only after the copy and the insert have both succeeded.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            result = new Intent(BROADCAST_ERROR);
            // String.valueOf turns a missing message into the text "null" instead of a null extra.
            result.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        // Adds the default category to both kinds of broadcast, so receivers whose filters list it
        // get the result.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /** Copies an asset track from the app's assets, and another from its url, and closes both. */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        try {
            InputStream in;
            // Asset tracks are read from the given assets folder through assetPath; any other
            // track is downloaded from its url.
            if (item.isAsset()) {
                in = getAssets().open(item.assetPath(folder));
            } else {
                in = new URL(item.url).openStream();
            }
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            } finally {
                in.close();
            }
        } finally {
            // Closes the output even when opening or reading the input fails, so a media-store uri
            // is not left open.
            out.close();
        }
    }
}
