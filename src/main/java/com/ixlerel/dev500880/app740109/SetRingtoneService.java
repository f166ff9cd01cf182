/*
 * Runs on the IntentService worker thread and handles one intent at a time. onHandleIntent opens
 * the track with open(), copies it through store() on Android 10 and later or through storeFile()
 * before that, and gives the resulting MediaStore uri to RingtoneManager. values(), name() and
 * directory() build the entry that both store paths insert. The broadcast is sent once per intent,
 * whether the steps succeed or fail.
 */
package com.ixlerel.dev500880.app740109;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification or alarm sound: copies it (a bundled track
 * from the AUDIO_FOLDER assets, a remote file, or a local file) into the shared Ringtones,
 * Notifications or Alarms folder as a MediaStore entry and sets that as the default of the
 * RingtoneManager type given. Then broadcasts RINGTONE_SET, or ERROR when any step
 * fails (local broadcasts).
 */
public class SetRingtoneService extends IntentService {

    /**
     * The intent extras read: a parcelable AudioItem, the asset folder of a bundled track, and a
     * RingtoneManager type, with TYPE_RINGTONE when absent.
     */
    static final String AUDIO_ITEM = "com.ixlerel.dev500880.app740109.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.ixlerel.dev500880.app740109.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.ixlerel.dev500880.app740109.SetRingtoneService.RINGTONE_TYPE";
    /**
     * The actions of the local broadcast sent when the job ends.
     */
    static final String RINGTONE_SET = "com.ixlerel.dev500880.app740109.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.ixlerel.dev500880.app740109.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The action starts as ERROR and becomes RINGTONE_SET only after the default is set, so
        // any exception leaves ERROR to be broadcast.
        String action = ERROR;
        try {
            InputStream in = open(item, folder);
            try {
                Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? store(in, item, type) : storeFile(in, item, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = RINGTONE_SET;
            } finally {
                // The source stream is closed on success and on failure; an IOException from close
                // is caught below like the others.
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "bells" and uri "a.wav" this opens "bells/a.wav"; a null or empty folder
            // opens the uri from the asset root.
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        } else if (item.isWebLink()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }

    /** Android 10 on: a new MediaStore entry in the type's shared folder, written through the store. */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        ContentValues values = values(item, type);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory(type));
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // insert gives null when the provider will not create the entry, which is turned into an
        // IOException so the ERROR path runs.
        if (uri == null) {
            throw new IOException("MediaStore refused " + item.uri);
        }
        OutputStream out = getContentResolver().openOutputStream(uri);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
        return uri;
    }

    /** Before Android 10: a file in the type's shared folder, registered in place of an earlier entry for it. */
    private Uri storeFile(InputStream in, AudioItem item, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(directory(type));
        directory.mkdirs();
        // A file of the same name in the folder is overwritten.
        File file = new File(directory, name(item));
        OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
        ContentValues values = values(item, type);
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // The row for this path is removed before the insert, so setting the same track again
        // leaves one MediaStore entry rather than two.
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + file);
        }
        return uri;
    }

    private static ContentValues values(AudioItem item, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name(item));
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the extension, e.g. song.mp3 gives mp3 and then audio/mpeg; an
        // unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name(item))));
        // Only the flag matching the type is true; a type other than these three sets all of them
        // false, while directory() still puts the file under Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /** The file name of the track, e.g. song.wav. */
    private static String name(AudioItem item) {
        // For "sounds/song.wav" this is "song.wav".
        return Uri.parse(item.uri).getLastPathSegment();
    }

    /** The shared folder for sounds of the type. */
    private static String directory(int type) {
        // Any type other than notification or alarm falls back to the Ringtones folder.
        return type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies until the input reports its end; the caller closes both streams.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
