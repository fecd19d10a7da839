package com.brameto.lagudygtaoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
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

    private static final String PREFIX = "com.brameto.lagudygtaoffline.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /** The MediaStore content uri of the copy, as a string, in RINGTONE_SET. */
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            if (item == null) {
                throw new IllegalArgumentException("No audio item");
            }
            if (item.type.isLiveStream()) {
                throw new IllegalArgumentException("A live stream cannot be set as a sound: " + item.uri);
            }
            File file = copyToPublicFolder(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            Uri contentUri = register(item, file, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, contentUri);
            broadcast(new Intent(ACTION_RINGTONE_SET)
                    .putExtra(EXTRA_RINGTONE_TYPE, type)
                    .putExtra(EXTRA_RINGTONE_URI, contentUri.toString()));
        } catch (Exception e) {
            broadcast(new Intent(ACTION_ERROR)
                    .putExtra(EXTRA_RINGTONE_TYPE, type)
                    .putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The copy is named after the uri's last path segment; a partly written copy is deleted.
     */
    private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            throw new IOException("No file name in " + item.uri);
        }
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Cannot create " + directory);
        }
        File file = new File(directory, name);
        try (InputStream in = openSound(item, folder)) {
            boolean copied = false;
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                copied = true;
            } finally {
                if (!copied) {
                    file.delete();
                }
            }
        }
        return file;
    }

    /**
     * An asset is read from the playlist's asset folder, a remote item from its URL, anything
     * else from a local path or file uri.
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            return connection.getInputStream();
        }
        Uri uri = Uri.parse(item.uri);
        return new FileInputStream(uri.getScheme() == null ? item.uri : uri.getPath());
    }

    /**
     * Replaces any row for the same path, so a track set twice is listed once.
     */
    private Uri register(AudioItem item, File file, int type) throws IOException {
        String path = file.getAbsolutePath();
        Uri tableUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        resolver.delete(tableUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? file.getName() : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri inserted = resolver.insert(tableUri, values);
        if (inserted == null) {
            throw new IOException("MediaStore did not register " + path);
        }
        return inserted;
    }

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
