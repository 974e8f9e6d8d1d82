package com.mivorio.dev641680.app776916;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Caching a track through a screen's context groups 11-13, 18 and 19 and AudioCacheService, with the
 * downloader, saver, loader and updater services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest extends AppTest {
    private static final String CACHE = "com.mivorio.dev641680.app776916.AudioCache.broadcast.";
    /**
     * Not real audio; the test compares these bytes with the cached file.
     */
    private static final byte[] AUDIO = "ID3 not really audio, but bytes to cache".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalServer server;
    private ServiceHost host;
    private ActivityController<Radio225762> controller;
    private Radio225762 screen;
    private String track;

    public AudioCacheTest() throws IOException {
        server = new LocalServer();
    }

    @Before
    public void openStationWithARemoteFile() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run at once on the calling thread, so their results are in before the next
        // line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server.serve("/episode.mp3", "audio/mpeg", AUDIO);
        // Served as text/html, so the downloader refuses it.
        server.serve("/page.mp3", "text/html", "<html>Not found</html>".getBytes());
        track = server.url("/episode.mp3");

        host = new ServiceHost();
        // Row 0 is a live stream, row 1 a file that downloads, row 2 an HTML page.
        host.saveRadio225762Playlist(new String[]{"http://radio-two.example.com:8000/live", track, server.url("/page.mp3")},
                new String[]{"Live", "Episode", "Page"}, new String[]{"stream", "file", "file"});
        controller = Robolectric.buildActivity(Radio225762.class).setup();
        screen = controller.get();
        host.deliver();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * The group picks the menu action and the index picks the row: 11 download and play, 12
     * download, 13 cancel, 18 reset, 19 delete.
     */
    private void select(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private String rowState(int position) {
        return ((TextView) StationScreenTest.row(screen, position).findViewById(R.id.row_state)).getText().toString();
    }

    @Test
    public void eachRowShowsItsTracksPlayOrDownloadState() {
        // The live stream in row 0 starts playing when the screen opens.
        assertEquals("Playing", rowState(0));

        select(12, 1);
        select(12, 2);
        host.deliver();
        assertEquals("Downloaded", rowState(1));
        assertEquals("Download failed", rowState(2));

        // The player's state stands before the cache's, and moves with the current track
        StationScreenTest.row(screen, 2).performClick();
        host.deliver();
        assertEquals("", rowState(0));
        assertEquals("Playing", rowState(2));
        screen.findViewById(R.id.pause).performClick();
        host.deliver();
        assertEquals("Paused", rowState(2));
    }

    @Test
    public void downloadAndPlayCachesTheTrackThenPlaysItFromTheCache() throws IOException {
        Broadcasts sent = new Broadcasts(CACHE + "DOWNLOADED");

        select(11, 1);
        host.deliver();

        assertEquals(track, sent.last().getStringExtra("com.mivorio.dev641680.app776916.extra.FROM_URI"));
        assertTrue(host.cache.getCacheItem(track).cached);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(host.cache.getItemPath(track)).toPath()));
        // The autoplay intent played it from the cache, and the cache file was saved
        assertEquals(track, host.audio.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
        assertFalse(host.audio.isStreaming());
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // Asked for again, the cached track needs no download, so the service stays out of the foreground
        select(12, 1);
        host.deliver();
        assertTrue(shadowOf(host.cache).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        Broadcasts sent = new Broadcasts(CACHE + "ERROR");

        select(12, 2);
        host.deliver();

        assertTrue(sent.last() != null);
        assertEquals(CacheItem.CacheState.ERROR, host.cache.getCacheItem(server.url("/page.mp3")).state);
        assertFalse(new File(host.cache.getItemPath(server.url("/page.mp3"))).exists());
    }

    @Test
    public void aQueuedDownloadThatIsCancelledIsSkipped() {
        // host.next takes an intent off the queue without running it, so the cancel can be
        // delivered first.
        select(12, 1);
        Intent download = host.next();
        select(13, 1);
        Intent cancel = host.next();

        // The downloader takes the cancel at once, before its queue reaches the download
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(cancel, 0, 2);
        downloader.onHandleIntent(download);
        host.deliver();

        // No request reached the server.
        assertEquals(0, server.hits.get());
        assertEquals(CacheItem.CacheState.CANCELLED, host.cache.getCacheItem(track).state);
    }

    @Test
    public void deleteRemovesTheCachedFileAndResetClearsTheResumeValue() {
        select(12, 1);
        host.deliver();
        File file = new File(host.cache.getItemPath(track));
        assertTrue(file.exists());

        // A resume position of 30 seconds, which reset (group 18) sets back to 0.
        host.cache.setItemValue(track, 30000);
        select(18, 1);
        assertEquals(0, host.cache.getCacheItem(track).value);

        select(19, 1);
        host.deliver();
        assertFalse(file.exists());
        assertFalse(host.cache.getCacheItem(track).cached);
    }

    @Test
    public void theSyncOnConnectingUnmarksATrackWhoseFileIsGone() {
        select(12, 1);
        host.deliver();
        // Restarting reconnects the screen, which runs the sync.
        controller.pause().stop().restart();
        host.deliver();
        assertTrue(host.cache.getCacheItem(track).cached);

        new File(host.cache.getItemPath(track)).delete();
        controller.pause().stop().restart();
        host.deliver();
        assertFalse(host.cache.getCacheItem(track).cached);
    }

    @Test
    public void aFullCacheDropsTheLeastRecentlyUsedTrackAndItsFile() throws IOException {
        final List<String> dropped = new ArrayList<>();
        // Capacity 2. Reading first makes second the least recently used, so third drops second
        // and fourth drops first. Only first has a file on disk, and only its drop is reported.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> dropped.add(key + (deleted ? " deleted" : "")));
        File first = new File(map.getDirectory(), "first.mp3");
        first.getParentFile().mkdirs();
        first.createNewFile();
        map.setFileName("first", "first.mp3");
        map.setFileName("second", "second.mp3");
        map.getItem("first");
        map.setFileName("third", "third.mp3");
        map.setFileName("fourth", "fourth.mp3");
        // Lets anything posted to the main looper run before checking.
        ShadowLooper.idleMainLooper();

        assertFalse(map.hasItem("second"));
        assertFalse(map.hasItem("first"));
        assertTrue(map.hasItem("fourth"));
        assertFalse(first.exists());
        assertEquals(Arrays.asList("first deleted"), dropped);
    }

    @Test
    public void mergingInAnotherMapTellsTheStateListenerOfTheItemsItChanges() {
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setState("held", CacheItem.CacheState.STOPPED);
        final List<String> told = new ArrayList<>();
        current.stateListener = (key, state) -> told.add(key + " " + state);
        AudioCacheMap other = new AudioCacheMap(10, null);
        // "held" has the same state in both maps, so merging it changes nothing and reports
        // nothing.
        other.setState("held", CacheItem.CacheState.STOPPED);
        other.setState(track, CacheItem.CacheState.DOWNLOADED);

        current.mergeFrom(other);
        assertEquals(Arrays.asList(track + " DOWNLOADED"), told);
    }

    @Test
    public void aListGivenAnotherAdapterNoLongerRefreshesTheOldOne() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        final List<String> refreshed = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                refreshed.add("old");
            }
        });
        list.setAdapter(new PlaylistAdapter(screen, null, null, null, R.layout.audio_list_row_radio225762));

        select(12, 1);
        host.deliver();
        assertEquals(new ArrayList<String>(), refreshed);
    }

    @Test
    public void aSavedCacheFileLoadsBackTheSameItems() throws IOException {
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setFileName(track, "episode.mp3");
        saved.setCached(track, true);
        saved.setState(track, 1500, CacheItem.CacheState.DOWNLOADED);
        // Registered so the saver writes this map; dropped afterwards so the loader must read it
        // back from disk.
        AudioCacheService.registerCacheMap("saved.dat", saved);
        host.start(new Intent(app, AudioCacheSaver.class).putExtra("com.mivorio.dev641680.app776916.extra.FILENAME", "saved.dat"));

        AudioCacheService.registerCacheMap("saved.dat", null);
        host.start(new Intent(app, AudioCacheLoader.class).putExtra("com.mivorio.dev641680.app776916.extra.FILENAME", "saved.dat"));

        CacheItem loaded = AudioCacheService.getCacheMap("saved.dat").getItem(track);
        assertTrue(loaded.cached);
        assertEquals("episode.mp3", loaded.fileName);
        assertEquals(1500, loaded.value);
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.state);
    }

    @Test
    public void aScreensOwnCacheFileIsMergedInAndDeleted() throws IOException {
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setFileName(track, "episode.mp3");
        own.setCached(track, true);
        // Written straight to disk, as if left by an earlier run.
        own.writeTo(app, "Radio225761_cache.dat");

        // On connecting, a screen makes audio_cache.dat current and folds its own file in
        Robolectric.buildActivity(Radio225761.class).setup();
        host.deliver();

        assertTrue(host.cache.getCacheItem(track).cached);
        assertFalse(app.getFileStreamPath("Radio225761_cache.dat").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws IOException {
        Broadcasts sent = new Broadcasts(CACHE + "DOWNLOADED");
        // A path outside the cache folder, named by the caller.
        String path = new File(app.getFilesDir(), "other.mp3").getPath();

        host.start(new Intent(app, FileDownloader.class)
                .putExtra("com.mivorio.dev641680.app776916.extra.FROM_URI", track)
                .putExtra("com.mivorio.dev641680.app776916.extra.TO_PATH", path)
                .putExtra("com.mivorio.dev641680.app776916.extra.AUDIO_CACHE_FILENAME", "Radio225763_cache.dat"));
        host.deliver();

        assertEquals(path, sent.last().getStringExtra("com.mivorio.dev641680.app776916.extra.TO_PATH"));
        CacheItem recorded = AudioCacheMap.readFrom(app, "Radio225763_cache.dat", 10).getItem(track);
        assertTrue(recorded.cached);
        assertEquals("other.mp3", recorded.fileName);
        // The download was recorded in the named file only, not in the current map.
        assertFalse(host.cache.hasItem(track));
    }
}
