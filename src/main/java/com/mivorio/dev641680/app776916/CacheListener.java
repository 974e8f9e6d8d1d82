package com.mivorio.dev641680.app776916;

/**
 * Implemented by the services that keep the audio cache.
 */
public interface CacheListener {

    /** Told when a track's item in the cache changes. */
    interface CacheStateListener {
        /**
         * Called with the track's key and its item's new state.
         */
        void onStateChanged(String key, CacheItem.CacheState state);
    }
}
