/*
 * Writes a cache map held in memory to disk on the IntentService worker thread, staying in the
 * foreground only for the length of one request. The foreground state is entered before any work
 * and left in a finally block, so it ends even when the write throws. The notification factory is
 * shared with AudioCacheUpdater, which shows it under the same id.
 */
package com.mivorio.dev641680.app776916;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under a file name (AudioCacheService.registerCacheMap) to that file in the
 * app's files folder, in the foreground. Broadcasts SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_ACTION_SAVED = "com.mivorio.dev641680.app776916.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ACTION_CANCELLED = "com.mivorio.dev641680.app776916.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev641680.app776916.AudioCacheSaver.broadcast.ERROR";

    /**
     * Written by onDestroy on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the cache services show while they work in the foreground. */
    static Notification createNotification(Context context) {
        // Ongoing with no timestamp; AudioCacheUpdater passes the same id to startForeground, so
        // the two services show one notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_download_notification, createNotification(this));
        String fileName = intent != null ? intent.getStringExtra(AudioCacheService.EXTRA_FILENAME) : null;
        // ERROR also covers a null map, since neither branch below changes the action then.
        String action = BROADCAST_ACTION_ERROR;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // Checked before the write, so a request handled after onDestroy leaves the file on
            // disk untouched.
            if (destroyed) {
                action = BROADCAST_ACTION_CANCELLED;
            } else if (map != null) {
                // writeTo goes through AtomicFile, so a failed write leaves the previous file in
                // place.
                map.writeTo(this, fileName);
                action = BROADCAST_ACTION_SAVED;
            }
        } catch (IOException e) {
            action = BROADCAST_ACTION_ERROR;
        } finally {
            // true removes the notification as well as leaving the foreground.
            stopForeground(true);
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // May be null when the intent was null or lacked the extra.
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
