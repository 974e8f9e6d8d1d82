package com.mivorio.dev641680.app776916;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one, in the foreground: marks the key
 * cached and DOWNLOADED in that file's map (the registered one, else the one saved in the file, else a new one)
 * and saves the file. Broadcasts SAVED, CANCELLED or ERROR with the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev641680.app776916.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_ACTION_SAVED = "com.mivorio.dev641680.app776916.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ACTION_CANCELLED = "com.mivorio.dev641680.app776916.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev641680.app776916.AudioCacheUpdater.broadcast.ERROR";

    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started before the null check, so that early return must stop it too.
        startForeground(R.id.audio_download_notification, AudioCacheSaver.createNotification(this));
        if (intent == null) {
            stopForeground(true);
            return;
        }
        // The file name arrives under FileDownloader's extra, while the key and path use
        // AudioCacheService's.
        String fileName = intent.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String action = BROADCAST_ACTION_ERROR;
        try {
            // Another action, or any missing or empty extra, leaves ERROR as the action.
            if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && fileName != null && fileName.length() > 0
                    && key != null && key.length() > 0 && path != null && path.length() > 0) {
                // A registered map is changed in place, so whoever holds it sees the download.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null)
                    map = readOrCreate(fileName);
                // Only the file name is kept, and getPath puts it back under the cache directory.
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                // The state is set last, so a listener told DOWNLOADED already sees the file name
                // and the cached flag.
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // When cancelled, the map has still changed in memory but is not saved.
                if (destroyed) {
                    action = BROADCAST_ACTION_CANCELLED;
                } else {
                    map.writeTo(this, fileName);
                    action = BROADCAST_ACTION_SAVED;
                }
            }
        } catch (IOException e) {
            action = BROADCAST_ACTION_ERROR;
        } finally {
            stopForeground(true);
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the starting intent is sent back, including the key and path.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The map saved in the file, or a new one when there is no such file. */
    private AudioCacheMap readOrCreate(String fileName) throws IOException {
        try {
            return AudioCacheMap.readFrom(this, fileName, AudioCacheService.getCacheCapacity());
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
