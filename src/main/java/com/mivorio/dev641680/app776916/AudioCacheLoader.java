/*
 * Runs on the IntentService worker thread, one request at a time, and reads a saved cache map from
 * the app's private files. It hands the map to AudioCacheService only if the service was not
 * destroyed during the read. Every request with a non-null intent ends in exactly one local
 * broadcast, whose action names the outcome.
 */
package com.mivorio.dev641680.app776916;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map from a file in the app's files folder and registers it under the file name
 * (AudioCacheService.registerCacheMap). Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the file name
 * and the MERGE_AND_DELETE flag it was started with.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The action is the whole result; receivers tell outcomes apart by filtering on these strings,
     * plus the DEFAULT category added below.
     */
    public static final String BROADCAST_ACTION_LOADED = "com.mivorio.dev641680.app776916.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ACTION_FILE_NOT_FOUND = "com.mivorio.dev641680.app776916.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ACTION_CANCELLED = "com.mivorio.dev641680.app776916.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev641680.app776916.AudioCacheLoader.broadcast.ERROR";

    /**
     * onDestroy writes this on the main thread while onHandleIntent reads it on the worker thread;
     * volatile makes the write visible there.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast, unlike every other outcome.
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // ERROR stays when the file name is null or empty, since the read is skipped.
        String action = BROADCAST_ACTION_ERROR;
        if (fileName != null && fileName.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheMap.readFrom(this, fileName, AudioCacheService.getCacheCapacity());
                // The check follows the slow read, so a map read after onDestroy is dropped
                // unregistered and CANCELLED is sent.
                if (destroyed) {
                    action = BROADCAST_ACTION_CANCELLED;
                } else {
                    AudioCacheService.registerCacheMap(fileName, map);
                    action = BROADCAST_ACTION_LOADED;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch has to come before the
                // general one.
                action = BROADCAST_ACTION_FILE_NOT_FOUND;
            } catch (IOException e) {
                // readFrom also wraps malformed JSON in an IOException, so a corrupt file ends
                // here.
                action = BROADCAST_ACTION_ERROR;
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // May be null when the request had no file name.
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // The flag is not used here; it is copied from the request, defaulting to false.
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
