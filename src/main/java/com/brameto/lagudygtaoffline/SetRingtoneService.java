/*
 * Runs each intent on the IntentService worker thread, one at a time. onHandleIntent checks the
 * item, save copies the sound and registers the copy, and the returned MediaStore uri becomes the
 * default for the requested type before RINGTONE_SET is sent. Any exception along the way, whether
 * a bad item, an unsupported type, a failed download or a refused insert, ends the work and is
 * reported as ERROR with its message. The type is read before anything can fail, so both
 * broadcasts carry it.
 */
package com.brameto.lagudygtaoffline;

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
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track's sound to the public folder for a ringtone, notification or alarm, registers
 * the copy in MediaStore as that kind of sound and makes it the default for the type. Answers
 * with the local broadcast RINGTONE_SET, or ERROR with the reason when a step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and action name starts with this prefix; receivers filter on ACTION_RINGTONE_SET
     * or ACTION_ERROR and read the extras through these constants.
     */
    private static final String PREFIX = "com.brameto.lagudygtaoffline.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /** The MediaStore content uri of the copy, as a string, in RINGTONE_SET. */
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    /**
     * Applies separately to connecting and to each read of a remote sound, so a slow but steady
     * download can take longer than this in total.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Read outside the try so the error broadcast can report it too. With no extra it is
        // TYPE_RINGTONE; an unsupported value passes here and fails later in getDirectoryType.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            if (item == null) {
                throw new IllegalArgumentException("No audio item");
            }
            // Rejected before any file or MediaStore row is created.
            if (item.type.isLiveStream()) {
                throw new IllegalArgumentException("A live stream cannot be set as a sound: " + item.uri);
            }
            Uri contentUri = save(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            // Runs only once save has returned a registered uri, so a failed copy leaves the
            // current default unchanged.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, contentUri);
            broadcast(new Intent(ACTION_RINGTONE_SET)
                    .putExtra(EXTRA_RINGTONE_TYPE, type)
                    .putExtra(EXTRA_RINGTONE_URI, contentUri.toString()));
        } catch (Exception e) {
            // The message may be null for exceptions created without one.
            broadcast(new Intent(ACTION_ERROR)
                    .putExtra(EXTRA_RINGTONE_TYPE, type)
                    .putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
    }

    private void broadcast(Intent intent) {
        // IntentFilter matching requires every category of the intent to be in the filter, so
        // receivers must list CATEGORY_DEFAULT in their filters to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The copy is named after the uri's last path segment and replaces any copy of that name in
     * the type's folder, so a track set twice is listed once. From Android 10 on, MediaStore
     * places the file and the sound is written through the row; before, it is written to the
     * public folder and the row names its path. A partly written copy is removed.
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        // For a uri whose path is sounds/bell.ogg this gives bell.ogg; a uri with no path gives
        // null and fails the check below.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            throw new IOException("No file name in " + item.uri);
        }
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        // The file name stands in when the item has no title.
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
        // A valid type sets exactly one of these three flags; the row is also marked as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // DIRECTORY_RINGTONES gives "Ringtones/". The trailing slash matches the form in which
            // RELATIVE_PATH is stored, so the equality query finds earlier copies.
            String relativePath = getDirectoryType(type) + "/";
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            try (Cursor old = resolver.query(table, new String[]{BaseColumns._ID},
                    MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                    new String[]{relativePath, name}, null)) {
                // The cursor is null if the provider fails to answer; each matching row is
                // deleted.
                while (old != null && old.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(table, old.getLong(0)), null, null);
                }
            }
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            // The row is created first and the sound is then written through its uri.
            Uri inserted = insert(resolver, table, values);
            boolean copied = false;
            try (InputStream in = openSound(item, folder);
                 OutputStream out = resolver.openOutputStream(inserted)) {
                copy(in, out);
                copied = true;
            } finally {
                // Runs when opening either stream or copying throws; the empty row is dropped and
                // the exception still propagates.
                if (!copied) {
                    resolver.delete(inserted, null, null);
                }
            }
            return inserted;
        }
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        // mkdirs returns false when the folder already exists, so isDirectory tells that case from
        // a real failure.
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Cannot create " + directory);
        }
        File file = new File(directory, name);
        // The source is opened before the file is created, so a failed connection leaves no file
        // behind.
        try (InputStream in = openSound(item, folder)) {
            boolean copied = false;
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
                copied = true;
            } finally {
                if (!copied) {
                    file.delete();
                }
            }
        }
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Removes any row for the same path, so the path is listed once after the insert.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        values.put(MediaStore.MediaColumns.DATA, path);
        return insert(resolver, table, values);
    }

    private static Uri insert(ContentResolver resolver, Uri table, ContentValues values) throws IOException {
        Uri inserted = resolver.insert(table, values);
        if (inserted == null) {
            throw new IOException("MediaStore did not register " + values.get(MediaStore.MediaColumns.TITLE));
        }
        return inserted;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 at end of stream and may fill only part of the buffer, so only count
        // bytes are written.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * An asset is read from the playlist's asset folder, any other item from its URL.
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "bells" and uri "a.ogg" the asset path is "bells/a.ogg"; an empty folder
            // reads from the assets root.
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // For HTTP error statuses getInputStream throws an IOException, which ends up in the ERROR
        // broadcast.
        return connection.getInputStream();
    }

    /**
     * The exception thrown for other types is caught in onHandleIntent and sent as ERROR.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String getMimeType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        }
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return "audio/*";
    }
}
