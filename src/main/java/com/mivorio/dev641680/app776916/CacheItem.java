package com.mivorio.dev641680.app776916;

/**
 * What the audio cache knows of one track: whether its file is in the cache, the file's name and the track's state.
 */
public class CacheItem {

    /** Where a track stands in the cache and in the player. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Whether the track's file has been downloaded to the cache. */
    public boolean cached;
    /**
     * Starts as NONE, the state of a track the cache has not seen.
     */
    public CacheState state = CacheState.NONE;
    /** The name of the track's file within the cache directory; empty until a download is started. */
    public String fileName = "";
    /** Where playback resumes; 0 to start from the beginning. */
    public int value;

    /** A new item for a track the cache does not hold: not cached, state NONE, no file. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /** A new item with the same fields, for handing out of the cache. */
    CacheItem copy() {
        // Each field is copied, so changing the copy leaves the cache's own item as it was.
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.state = state;
        item.fileName = fileName;
        item.value = value;
        return item;
    }
}
