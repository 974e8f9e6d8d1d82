package com.mivorio.dev641680.app776916;

import android.os.Environment;

/**
 * The app's audio cache settings. The cache lives on external storage.
 */
public final class CachePolicy {

    /**
     * Holds only static settings, so it is never created.
     */
    private CachePolicy() {
    }

    /** Whether external storage is mounted for writing, so tracks can be downloaded to the cache. */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether cached files can be used: only while external storage is mounted, even if read-only. */
    public static boolean isCachingEnabled() {
        String state = Environment.getExternalStorageState();
        // Read-only storage still serves cached files, though isStorageWritable turns away new
        // downloads then.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Whether tracks left QUEUED, by a download that never started, are queued again when a screen syncs the cache: always. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
