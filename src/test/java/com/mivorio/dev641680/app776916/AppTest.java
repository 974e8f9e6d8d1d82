package com.mivorio.dev641680.app776916;

import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;

import java.lang.reflect.Field;

/**
 * Each test starts on a fresh device: Robolectric gives it a new application, and this drops what outlives
 * one in static fields, the support library's local broadcast receivers and the app's cache maps.
 */
public abstract class AppTest {

    @Before
    public void freshDevice() throws ReflectiveOperationException {
        // Clearing the support library's singleton makes the next getInstance build a manager for
        // the new application.
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);
        // The cache files the app uses; registering null drops any map left from an earlier test.
        for (String name : new String[]{"audio_cache.dat", "Radio225761_cache.dat", "Radio225762_cache.dat", "Radio225763_cache.dat"})
            AudioCacheService.registerCacheMap(name, null);
    }
}
