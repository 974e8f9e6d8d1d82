package com.mivorio.dev641680.app776916;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the local broadcasts of the given actions.
 */
final class Broadcasts extends BroadcastReceiver {
    /**
     * Filled on the main looper as broadcasts are delivered; read through last() so pending ones
     * arrive first.
     */
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // Every category an intent carries must be in the filter, so this also admits broadcasts
        // sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The last broadcast received, once those pending are delivered; null when none. */
    Intent last() {
        // LocalBroadcastManager delivers on the main looper, so without idling, broadcasts sent
        // just before are not in the list yet.
        ShadowLooper.idleMainLooper();
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    /** The last broadcast's action, without the prefix up to the last "broadcast.". */
    String lastAction() {
        Intent intent = last();
        if (intent == null)
            return null;
        String action = intent.getAction();
        // For example, prefix + "broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED", whatever the
        // prefix holds.
        return action.substring(action.lastIndexOf("broadcast.") + "broadcast.".length());
    }
}
