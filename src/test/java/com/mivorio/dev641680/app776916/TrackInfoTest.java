/*
 * Drives the track info context action in two setups and reads the fields of the latest dialog.
 * One is Radio225762 with a single stream on a LocalServer; the other is Radio225763 with an asset
 * whose tags are registered in ShadowMediaMetadataRetriever. Most tests route AsyncTasks through
 * an inline executor, so the fetch has finished by the time showTrackInfo returns. server.hits
 * counts requests, which lets a test tell a remembered result from a new fetch. After each test
 * the server is closed and DataSource is reset, so a file descriptor transform does not carry over
 * into later tests.
 */
package com.mivorio.dev641680.app776916;

import android.app.Application;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The "Track info" context action (group 6): dialog 3 reads a stream's status page or a file's tags, dialog 2 shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalServer server;

    public TrackInfoTest() throws IOException {
        // JUnit makes a new instance per test, so every test gets its own server and hit count.
        server = new LocalServer();
    }

    @After
    public void stopServer() {
        server.close();
        // Clears the descriptor transform that anAssetsTagsAreShown installs.
        DataSource.reset();
    }

    // Radio225762 opens the playlist file it saved, here one with a stream on this machine
    private Radio225762 openWithStream(String streamUrl) throws IOException {
        ServiceHost host = new ServiceHost();
        // Saved before the activity is built, so the screen opens this one-stream playlist instead
        // of expanding its own.
        host.saveRadio225762Playlist(new String[]{streamUrl}, new String[]{"Local Live"}, new String[]{"stream"});
        Radio225762 screen = Robolectric.buildActivity(Radio225762.class).setup().get();
        host.deliver();
        return screen;
    }

    private static void showTrackInfo(android.app.Activity screen, int index) {
        // The row index becomes the item id, and group 6 selects the track info action. Idling
        // runs what the dialogs post.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        ShadowLooper.idleMainLooper();
    }

    private static String shown(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field reads as "", so a test can assert that it is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void aStreamsStatusPageIsShown() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // From this body, the assertions below expect 7 listeners, 5 of them unique, 128 kbps and
        // the song title Blue in Green.
        server.serve("/7.html", "text/html", "<html><body>7,1,12,100,5,128,Blue in Green</body></html>".getBytes("UTF-8"));
        Radio225762 screen = openWithStream(server.url("/stream"));

        showTrackInfo(screen, 0);

        // The shown title starts with the playlist title and ends with the song title from the
        // page.
        assertTrue(shown(R.id.title_text), shown(R.id.title_text).startsWith("Local Live"));
        assertTrue(shown(R.id.title_text).endsWith("Blue in Green"));
        String shoutcast = shown(R.id.shoutcast_text);
        assertTrue(shoutcast, shoutcast.contains("Listeners: 7 (5 unique)"));
        assertTrue(shoutcast.contains("Bitrate: 128 kbps"));
        // Equals the title because saveRadio225762Playlist passes the titles again as the second
        // column.
        assertEquals("Local Live", shown(R.id.description_text));
    }

    @Test
    public void anUnreadablePageShowsTheTitleAndIsNotFetchedAgain() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server.serve("/7.html", "text/html", "<html><body>Not here</body></html>".getBytes("UTF-8"));
        Radio225762 screen = openWithStream(server.url("/stream"));

        showTrackInfo(screen, 0);
        assertEquals("Local Live", shown(R.id.title_text));
        assertEquals("", shown(R.id.shoutcast_text));

        showTrackInfo(screen, 0);
        assertEquals("Local Live", shown(R.id.title_text));
        // Still one hit after the second show, so an unreadable page is remembered, not fetched
        // again.
        assertEquals(1, server.hits.get());
    }

    @Test
    public void aServerErrorIsAskedAgainNextTime() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server.handle("/7.html", exchange -> {
            // A length of -1 sends the 503 with no body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        Radio225762 screen = openWithStream(server.url("/stream"));

        showTrackInfo(screen, 0);
        showTrackInfo(screen, 0);

        assertEquals("Local Live", shown(R.id.title_text));
        // Two hits: a server error is not remembered, so the next show asks again.
        assertEquals(2, server.hits.get());
    }

    @Test
    public void anAssetsTagsAreShown() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The tag reader stand-in knows the asset by its place in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Builds the same DataSource key the screen will use when it reads the asset, which needs
        // the transform set above.
        AssetFileDescriptor asset = app.getAssets().openFd("Radio225763/radio_playlist_4/afternoon_mix.mp3");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Radio Three");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Afternoons");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
        asset.close();

        ServiceHost host = new ServiceHost();
        Radio225763 screen = Robolectric.buildActivity(Radio225763.class).setup().get();
        host.deliver();
        // Index 1 is the Afternoon Mix row.
        showTrackInfo(screen, 1);

        assertEquals("Afternoon Mix", shown(R.id.title_text));
        assertEquals("Radio Three", shown(R.id.artist_text));
        assertEquals("Afternoons", shown(R.id.album_text));
        assertEquals("2025", shown(R.id.year_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsItsTask() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // The handler blocks on the latch, up to 5 seconds, so the request is still pending when
        // the dialog is cancelled.
        server.handle("/7.html", exchange -> {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        Radio225762 screen = openWithStream(server.url("/stream"));

        showTrackInfo(screen, 0);
        // Taken before the cancel, because the screen clears the field afterwards.
        InfoTask task = screen.infoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        ShadowLooper.idleMainLooper();
        // Lets the blocked handler answer and finish only after the cancel has been processed.
        release.countDown();

        assertTrue(task.isCancelled());
        assertEquals(null, screen.infoTask);
        assertFalse(screen.showingTrackInfo);
    }
}
