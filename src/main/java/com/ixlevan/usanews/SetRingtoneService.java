/*
 * Each request runs on the IntentService worker thread: it reads the item, asset folder and sound
 * type from the intent, refuses live streams, replaces any media-store row for the target path,
 * copies the track bytes into a new row, makes that row the default sound and reports by local
 * broadcast. Success sends BROADCAST_RINGTONE_SET with the type; every failure path sends
 * BROADCAST_ERROR with the type and a message and leaves the default sound unchanged.
 */
package com.ixlevan.usanews;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extra and action names; receivers must match these strings and the default category that
     * both broadcasts add.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.ixlevan.usanews.SetRingtoneService.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixlevan.usanews.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // 1 ringtone, 2 notification sound, 4 alarm sound: the RingtoneManager.TYPE_* values.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // A live stream has no end, so there is nothing to copy.
        if (item.type.isLiveStream()) {
            // Any type other than notification (2) or alarm (4) is named as a ringtone, e.g. type
            // 4 gives alarm_sound in the message.
            String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                    : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
            broadcastError(type, getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }

        // Same mapping for the folder: type 2 goes to Notifications, 4 to Alarms, anything else to
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file keeps the track's own name, e.g. a uri ending in /files/clip.mp3 gives
        // clip.mp3, which also drives the MIME guess below.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // An older row for the same file is replaced.
        Cursor old = resolver.query(table, new String[] { MediaStore.MediaColumns._ID },
                MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() }, null);
        // Every matching row is deleted, not only the first.
        while (old.moveToNext()) {
            resolver.delete(ContentUris.withAppendedId(table, old.getLong(0)), null, null);
        }
        old.close();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Guessed from the file extension; it can be null when the extension is unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // For types 1, 2 and 4 exactly one of the three flags is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // Stays null until a row is inserted, so the catch deletes a row only if one exists.
        Uri uri = null;
        try {
            InputStream in = openTrack(item, folder);
            OutputStream out = null;
            try {
                // From Android 10 the media store names the file from its folder and name, and the
                // app writes it through the row's uri. Before, the app writes the file itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                    uri = resolver.insert(table, values);
                    out = resolver.openOutputStream(uri);
                } else {
                    file.getParentFile().mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = resolver.insert(table, values);
                    out = new FileOutputStream(file);
                }
            } finally {
                // When opening the output threw, copy never runs, so the input is closed here;
                // once out is open, copy takes over closing both.
                if (out == null) {
                    in.close();
                }
            }
            copy(in, out);
        } catch (IOException e) {
            // A row whose file could not be written is removed again.
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            broadcastError(type, getString(R.string.unable_to_copy_track));
            return;
        }

        // Points the chosen type's default at the new media-store row on both the Q and the older
        // path.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Opens an asset from the playlist's folder, else the cached copy of a remote file, else the
     * remote file itself.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are read from the playlist folder joined with the item's uri as a relative
            // path.
            return getAssets().open(folder + "/" + item.uri);
        }
        File cached = new File(AudioCacheMap.createFilePath(item.uri));
        if (cached.exists()) {
            return new FileInputStream(cached);
        }
        // The last resort reads straight from the network, which holds the worker thread for the
        // whole download.
        return new URL(item.uri).openStream();
    }

    private void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed whether the copy finished or threw.
            in.close();
            out.close();
        }
    }

    /**
     * Carries the type so a receiver can tell which kind of sound failed.
     */
    private void broadcastError(int type, String message) {
        Intent result = new Intent(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        result.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
