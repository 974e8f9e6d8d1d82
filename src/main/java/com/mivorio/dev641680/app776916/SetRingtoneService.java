/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent checks the item,
 * copyAudio fetches its bytes from the app's assets or over HTTP into the public folder for the
 * type, register adds the file to the media store, and RingtoneManager makes the returned uri the
 * default. Each non-null intent ends in one local broadcast, the success action only when every
 * step returned, carrying the requested type.
 */
package com.mivorio.dev641680.app776916;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track to the shared ringtone, notification or alarm folder and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
    /**
     * A caller puts the track as a Parcelable, an optional asset subfolder as a string and a
     * RingtoneManager TYPE_ constant as an int; both result actions carry that type back.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev641680.app776916.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev641680.app776916.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev641680.app776916.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_ACTION_RINGTONE_SET = "com.mivorio.dev641680.app776916.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev641680.app776916.SetRingtoneService.ERROR";
    /**
     * Applied to connecting and to each read, so a stalled server fails the copy.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        // A missing type falls back to TYPE_RINGTONE, which also selects the ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // Starts as the error action, so any path that does not finish the try block reports
        // failure.
        String action = BROADCAST_ACTION_ERROR;

        // Items without a uri and live streams are not copied and get the error broadcast.
        if (item != null && item.uri != null && !item.type.isLiveStream()) {
            try {
                File file = copyAudio(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
                // The default is set only after the copy returned, so a failed copy leaves the
                // current default as it was.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item.title, type));
                action = BROADCAST_ACTION_RINGTONE_SET;
            } catch (IOException | RuntimeException e) {
                // Storage, network, media store or settings refused: reported as an error
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Copies the item's audio into the shared folder for the type; returns the new file. */
    private File copyAudio(AudioItem item, String folder, int type) throws IOException {
        // The file is named after the uri's last path segment, e.g. a uri ending in
        // sounds/bell.mp3 is saved as bell.mp3.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0)
            throw new IOException("No file name in " + item.uri);

        File dir = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        // A file of the same name from an earlier request is overwritten.
        File file = new File(dir, name);

        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            }
            else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // Any response but 200 fails before the file is created.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
                in = connection.getInputStream();
            }
            copy(in, file);
        } finally {
            // Both are released even when copy throws, and the exception still reaches
            // onHandleIntent.
            if (in != null)
                in.close();
            if (connection != null)
                connection.disconnect();
        }
        return file;
    }

    /** Writes the stream to the file, leaving no part of it behind when that fails. */
    private static void copy(InputStream in, File file) throws IOException {
        boolean done = false;
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            // Reached only after a read returned -1, so an exception from any read or write leaves
            // done false.
            done = true;
        } finally {
            out.close();
            if (!done)
                file.delete();
        }
    }

    /** Adds the file to the media store as a sound of the type; returns its content uri, or its file uri when the store refuses it. */
    private Uri register(File file, String title, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
        // For the three known types exactly one flag is true, e.g. TYPE_ALARM sets only IS_ALARM;
        // any other type sets none.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A file set before is registered again rather than twice
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri = null;
        try {
            // The earlier row is matched on the same DATA path that is inserted below.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            uri = getContentResolver().insert(table, values);
        } catch (RuntimeException e) {
            // No media store to take it: the file itself is the sound
        }
        // A refused insert or a null result gives the file: uri of the copy.
        return uri != null ? uri : Uri.fromFile(file);
    }

    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                // Any type other than notification or alarm, the default included, goes to the
                // ringtones folder.
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static String getMimeType(String fileName) {
        // The extension is the text after the last dot, lowercased, so Bell.MP3 looks up mp3; no
        // dot or an unknown extension gives audio/mpeg.
        int dot = fileName.lastIndexOf('.');
        String mimeType = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
        return mimeType != null ? mimeType : "audio/mpeg";
    }
}
