/*
 * Exercises the three playlist managers by calling onHandleIntent on a created service, so each
 * action runs on the test thread before the next line. Results are read through Broadcasts.
 * Intents are built from each manager's action prefix plus an action name, and all extras share
 * one PlaylistManager prefix. The current playlist is reached through the managers' static
 * setCurrentPlaylist and getCurrentPlaylist, which AppTest does not reset, so tests set it before
 * they rely on it.
 */
package com.mivorio.dev641680.app776916;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The three playlist managers, started by intent: load, expand, save and cancel, with their broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest extends AppTest {
    private static final String EXTRA = "com.mivorio.dev641680.app776916.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a manager intent named prefix + "action." + the action, carrying the file name extra
     * that every action here uses.
     */
    private static Intent intent(String prefix, String action, String filename) {
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Listens for all five broadcast kinds a manager sends, so lastAction reports whichever came
     * last.
     */
    private static Broadcasts broadcasts(String prefix) {
        return new Broadcasts(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
    }

    /**
     * Builds Radio225761's playlist from its resource arrays with all three modes and current
     * index 2 set, so a save and load round trip must keep each one.
     */
    private Playlist localPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).addTracks(app,
                R.array.Radio225761_track_files, R.array.Radio225761_track_titles,
                R.array.Radio225761_track_descriptions, R.array.Radio225761_track_types);
        builder.id = Radio225761.class.getName();
        builder.folder = "Radio225761/radio_playlist_1";
        builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.currentIndex = 2;
        return builder.build();
    }

    @Test
    public void aSavedPlaylistLoadsBackFreshWithItsTracksAndModes() {
        String prefix = Radio225761_PlaylistManager.getActionPrefix();
        Broadcasts sent = broadcasts(prefix);
        Radio225761_PlaylistManager manager = Robolectric.buildService(Radio225761_PlaylistManager.class).create().get();

        // SAVE writes the manager's current playlist, so that playlist is set first.
        Radio225761_PlaylistManager.setCurrentPlaylist(localPlaylist());
        manager.onHandleIntent(intent(prefix, "SAVE", "Radio225761_playlist.json"));
        assertEquals("PLAYLIST_SAVED", sent.lastAction());

        // Clearing the static playlist means the checks below see only what LOAD restored from the
        // file.
        Radio225761_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(intent(prefix, "LOAD", "Radio225761_playlist.json"));
        assertEquals("PLAYLIST_LOADED", sent.lastAction());
        // The loading flag must be down once the handler has returned.
        assertFalse(Radio225761_PlaylistManager.isLoadingOrExpanding(app));

        Playlist loaded = Radio225761_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isEqual(localPlaylist()));
        assertEquals("Radio225761/radio_playlist_1", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.PlaylistAutoMode.AUTOMATIC, loaded.autoMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(loaded.getItem(0).type.isLiveStream());
    }

    @Test
    public void aStaleMissingOrMalformedFileIsNotLoaded() throws Exception {
        String prefix = Radio225761_PlaylistManager.getActionPrefix();
        Broadcasts sent = broadcasts(prefix);
        Radio225761_PlaylistManager manager = Robolectric.buildService(Radio225761_PlaylistManager.class).create().get();

        // No file has been saved yet on this fresh device, so LOAD reports NOT_FOUND.
        manager.onHandleIntent(intent(prefix, "LOAD", "Radio225761_playlist.json"));
        assertEquals("PLAYLIST_NOT_LOADED", sent.lastAction());
        assertEquals("NOT_FOUND", sent.last().getStringExtra(EXTRA + "STATUS"));

        Radio225761_PlaylistManager.setCurrentPlaylist(localPlaylist());
        manager.onHandleIntent(intent(prefix, "SAVE", "Radio225761_playlist.json"));
        // Sleeping 20 ms makes the saved file older than the 10 ms MAX_AGE_MILLISECS below, so
        // that load reports STALE.
        Thread.sleep(20);
        manager.onHandleIntent(intent(prefix, "LOAD", "Radio225761_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("PLAYLIST_NOT_LOADED", sent.lastAction());
        assertEquals("STALE", sent.last().getStringExtra(EXTRA + "STATUS"));

        // Truncated JSON: the file exists and is fresh but cannot be parsed, giving ERROR_LOADING,
        // and the loading flag must still be cleared.
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("Radio225761_playlist.json"))) {
            out.write("{\"tracks\": ".getBytes());
        }
        manager.onHandleIntent(intent(prefix, "LOAD", "Radio225761_playlist.json"));
        assertEquals("PLAYLIST_NOT_LOADED", sent.lastAction());
        assertEquals("ERROR_LOADING", sent.last().getStringExtra(EXTRA + "STATUS"));
        assertFalse(Radio225761_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void expandingWithSavingCarriesThePlayStateAndWritesTheFile() {
        String prefix = Radio225762_PlaylistManager.getActionPrefix();
        Broadcasts sent = broadcasts(prefix);
        Radio225762_PlaylistManager manager = Robolectric.buildService(Radio225762_PlaylistManager.class).create().get();

        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.id = Radio225762.class.getName();
        template.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Playlist current = template.build();
        // A position of 42000 ms and ONE_TRACK repeat on the current playlist must survive
        // expansion into the new track list.
        current.position = 42000;
        Radio225762_PlaylistManager.setCurrentPlaylist(current);

        // EXPAND builds the tracks from the four resource arrays named by id, and
        // SAVE_AFTER_EXPANDING makes it write the file too.
        manager.onHandleIntent(intent(prefix, "EXPAND", "Radio225762_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio225762_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio225762_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio225762_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio225762_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        // Order matters: PLAYLIST_EXPANDED comes first and PLAYLIST_SAVED last.
        assertEquals("PLAYLIST_SAVED", sent.lastAction());
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", sent.received.get(0).getAction());
        assertTrue(app.getFileStreamPath("Radio225762_playlist.json").exists());

        Playlist expanded = Radio225762_PlaylistManager.getCurrentPlaylist();
        // The Radio225762 arrays give three tracks, and index 2 is the asset night_talk.mp3.
        assertEquals(3, expanded.size());
        assertEquals("Radio225762/radio_playlist_3/night_talk.mp3", expanded.getKey(2));
        assertTrue(expanded.getItem(2).isAsset());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, expanded.repeatMode);
        assertEquals(42000, expanded.position);
    }

    @Test
    public void aCancelledManagerDoesNotLoadOrExpand() {
        String prefix = Radio225763_PlaylistManager.getActionPrefix();
        Broadcasts sent = broadcasts(prefix);
        Radio225763_PlaylistManager manager = Robolectric.buildService(Radio225763_PlaylistManager.class).create().get();

        // CANCEL is sent through onStartCommand, the way a started service receives it; after it,
        // both LOAD and EXPAND are expected to report cancellation.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(intent(prefix, "LOAD", "Radio225763_playlist.json"));

        assertEquals("ERROR", sent.lastAction());
        assertEquals("CANCELLED_LOADING", sent.last().getStringExtra(EXTRA + "STATUS"));

        Radio225763_PlaylistManager.setCurrentPlaylist(localPlaylist());
        manager.onHandleIntent(intent(prefix, "EXPAND", ""));
        assertEquals("CANCELLED_EXPANDING", sent.last().getStringExtra(EXTRA + "STATUS"));
        // Exactly two broadcasts, one for each cancelled action, and no load or expand result.
        assertEquals(2, sent.received.size());
    }
}
