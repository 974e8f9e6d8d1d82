/*
 * Opens each of the three station screens the way the launcher would, with a ServiceHost so the
 * audio and cache services are bound and the intents the app starts get delivered. It then checks
 * titles, rows, menu items, the mode indicators, the order in which the cache service is started
 * and bound, and how playback advances under each repeat mode. The static helpers read the
 * RecyclerView rows and the toolbar menu by id, and StationLauncher uses them too. Each test
 * builds a fresh ServiceHost before the activity so that binds during setup find the services.
 * Most tests call deliver after setup so that starts queued during create run before any
 * assertion.
 */
package com.mivorio.dev641680.app776916;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each station screen opened as the launcher opens it: its title and one row per track.
 */
@RunWith(RobolectricTestRunner.class)
public class StationScreenTest extends AppTest {

    /**
     * Returns only a row the layout manager has laid out. findViewByPosition gives null for any
     * other position, and rowTitle would then throw a NullPointerException.
     */
    static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        return list.getLayoutManager().findViewByPosition(position);
    }

    static String rowTitle(Activity screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.row_title)).getText().toString();
    }

    /**
     * Counts the adapter's items, not the attached views, so rows outside the laid-out area are
     * included.
     */
    static int rowCount(Activity screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    /**
     * Searches the toolbar's own menu and returns null when the screen did not inflate that item.
     * The Radio225763 test relies on that null.
     */
    static MenuItem menuItem(Activity screen, int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static <T extends AppCompatActivity> T open(Class<T> station) {
        // Must come before setup: its constructor registers the services that bindService returns
        // during create.
        ServiceHost host = new ServiceHost();
        T screen = Robolectric.buildActivity(station).setup().get();
        host.deliver();
        return screen;
    }

    @Test
    public void radio225761ListsItsLocalTracks() {
        Radio225761 screen = open(Radio225761.class);

        assertEquals("Radio One", screen.getSupportActionBar().getTitle().toString());
        assertEquals(3, rowCount(screen));
        // Position 1 is the second row.
        assertEquals("Morning Show", rowTitle(screen, 1));
    }

    @Test
    public void radio225762ListsTheEntriesOfItsExpandedPlaylist() {
        Radio225762 screen = open(Radio225762.class);

        assertEquals("Radio Two", screen.getSupportActionBar().getTitle().toString());
        assertEquals(3, rowCount(screen));
        // The rows follow the order of the expanded playlist.
        assertEquals("Radio Two Live", rowTitle(screen, 0));
        assertEquals("Evening Jazz", rowTitle(screen, 1));
        assertEquals("Night Talk", rowTitle(screen, 2));
        // Expanded in the background, then saved; the expandable screen can refresh
        assertTrue(screen.getFileStreamPath("Radio225762_playlist.json").exists());
        assertNotNull(menuItem(screen, R.id.refresh));
    }

    @Test
    public void radio225762RefreshesWithTheSpinnerOnAndSavesOnLeaving() {
        ServiceHost host = new ServiceHost();
        ActivityController<Radio225762> controller = Robolectric.buildActivity(Radio225762.class).setup();
        host.deliver();
        Radio225762 screen = controller.get();
        MenuItem refresh = menuItem(screen, R.id.refresh);

        // The modes are set before the refresh so the checks after expansion can show they carried
        // over.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the EXPAND intent is still
        // undelivered.
        assertTrue(refresh.isActionViewExpanded());
        Intent expand = host.next();
        assertEquals("com.mivorio.dev641680.app776916.Radio225762.PlaylistManager.action.EXPAND", expand.getAction());
        // The expand intent is taken off the queue and run by hand. deliver then handles whatever
        // it posts.
        host.start(expand);
        host.deliver();
        // The expanded playlist keeps the modes the user chose
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());

        // The file is deleted so that its presence after pause and stop shows that leaving the
        // screen wrote it again.
        screen.getFileStreamPath("Radio225762_playlist.json").delete();
        controller.pause().stop();
        host.deliver();
        assertTrue(screen.getFileStreamPath("Radio225762_playlist.json").exists());
    }

    @Test
    public void radio225763ListsItsLocalTracksWithoutRefreshOrShare() {
        Radio225763 screen = open(Radio225763.class);

        assertEquals("Radio Three", screen.getSupportActionBar().getTitle().toString());
        assertEquals(3, rowCount(screen));
        assertEquals("Afternoon Mix", rowTitle(screen, 1));
        assertNotNull(menuItem(screen, R.id.goto_current_track));
        assertNull(menuItem(screen, R.id.refresh));
        assertNull(menuItem(screen, R.id.share));
    }

    @Test
    public void eachScreenStartsTheCacheServiceThenBindsIt() {
        for (Class<? extends AppCompatActivity> station : Arrays.asList(Radio225761.class, Radio225762.class, Radio225763.class)) {
            ServiceHost host = new ServiceHost();
            // No deliver here, so every started or bound intent stays queued for the loop below to
            // inspect in order.
            Robolectric.buildActivity(station).setup();

            List<String> cacheIntents = new ArrayList<>();
            // Drains the whole queue and keeps only the cache service's actions, in the order they
            // were queued.
            for (Intent intent = host.next(); intent != null; intent = host.next())
                if (intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
                    cacheIntents.add(intent.getAction());
            // Started, so a download outlives the screen, then bound (a bind's intent has no action)
            assertEquals(station.getName(), Arrays.asList(AudioCacheService.ACTION_START, null), cacheIntents);
        }
    }

    @Test
    public void eachScreenStoppedBeforeTheAudioServiceConnectsUnbindsIt() {
        for (Class<? extends AppCompatActivity> station : Arrays.asList(Radio225761.class, Radio225762.class, Radio225763.class)) {
            ServiceHost host = new ServiceHost();
            // The screen is stopped straight after start, without idling the looper, so the
            // AudioService connection has not been reported yet.
            Robolectric.buildActivity(station).create().start().stop();
            // Runs any connect or unbind work posted during stop before the bound connections are
            // counted.
            ShadowLooper.idleMainLooper();
            // The pending bind is dropped with the bound cache service: nothing stays bound to the stopped screen
            assertEquals(station.getName(), 0, shadowOf(host.app).getBoundServiceConnections().size());
        }
    }

    @Test
    public void eachScreensIndicatorsToggleShuffleAndCycleRepeat() {
        for (Class<? extends AppCompatActivity> station : Arrays.asList(Radio225761.class, Radio225762.class, Radio225763.class)) {
            AppCompatActivity screen = open(station);
            // The preferences the screen writes its modes to, read back after every click.
            SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev641680.app776916.AudioActivity", Context.MODE_PRIVATE);
            // Bare views that carry only the indicator ids. onClick is expected to go by the id,
            // so these need not be the screen's own indicators.
            View shuffle = new View(screen);
            shuffle.setId(R.id.indicator_shuffle);
            View repeat = new View(screen);
            repeat.setId(R.id.indicator_repeat);

            List<String> modes = new ArrayList<>();
            // Two shuffle clicks, then three repeat clicks, starting from a freshly opened screen.
            // The expected list shows shuffle toggling SHUFFLE then SEQUENTIAL, and repeat cycling
            // ONE_TRACK, ALL_TRACKS, OFF.
            for (View indicator : Arrays.asList(shuffle, shuffle, repeat, repeat, repeat)) {
                ((View.OnClickListener) screen).onClick(indicator);
                modes.add(prefs.getString(indicator == shuffle ? "PLAYLIST_MODE" : "REPEAT_MODE", null));
            }
            assertEquals(station.getName(), Arrays.asList("SHUFFLE", "SEQUENTIAL", "ONE_TRACK", "ALL_TRACKS", "OFF"), modes);
        }
    }

    @Test
    public void radio225762AdvancesPerTheRepeatModeWhenExpandedAndWhenReloaded() {
        // First its playlist is expanded from the .m3u and saved, then it is loaded from that file
        for (int opened = 0; opened < 2; opened++) {
            ServiceHost host = new ServiceHost();
            ActivityController<Radio225762> controller = Robolectric.buildActivity(Radio225762.class).setup();
            host.deliver();
            Radio225762 screen = controller.get();
            // Starts the second row, Evening Jazz. deliver runs the service start this posts.
            row(screen, 1).performClick();
            host.deliver();

            screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
            // Calling onCompletion stands for the end of the track. With repeat off, playback
            // moves on to the next row, Night Talk.
            host.audio.onCompletion(null);
            host.deliver();
            assertEquals("Night Talk", PlaybackTest.text(screen, R.id.track_title));

            screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
            // With single repeat, the same track restarts and the state stays Playing.
            host.audio.onCompletion(null);
            host.deliver();
            assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
            assertEquals("Night Talk", PlaybackTest.text(screen, R.id.track_title));

            screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
            // With repeat all, completing the last track wraps round to the first, Radio Two Live.
            host.audio.onCompletion(null);
            host.deliver();
            assertEquals("Radio Two Live", PlaybackTest.text(screen, R.id.track_title));

            // The screen is torn down fully and its work delivered, so the second pass starts from
            // the file this pass saved.
            controller.pause().stop().destroy();
            host.deliver();
        }
    }
}
