/*
 * Drives playback end to end under Robolectric. Each test opens the Radio225761 station screen
 * beside a ServiceHost running AudioService. It then acts through views, options or context menu
 * items, service intents or the service's completion callback. It checks the service's state and
 * the screen's text. Most actions are followed by host.deliver() before the asserts, and click
 * bundles the two.
 */
package com.mivorio.dev641680.app776916;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing, pausing, stopping and advancing through a station screen and AudioService, as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends AppTest {
    private ServiceHost host;
    private Radio225761 screen;

    @Before
    public void openStation() {
        host = new ServiceHost();
        // setup() takes the activity through its lifecycle up to visible, so its views exist;
        // after the deliver that follows, the first test expects track 0 already playing.
        screen = Robolectric.buildActivity(Radio225761.class).setup().get();
        host.deliver();
    }

    /**
     * Static and package-visible, reading any activity's TextView text by id as a plain String.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the view, then calls host.deliver() so the caller can assert on the result straight
     * away.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.deliver();
    }

    @Test
    public void firstLaunchPlaysTheFirstTrack() {
        // Track 0 is a live stream, so the service reports streaming and holds a foreground
        // notification, and the pause button replaces play.
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
        assertEquals("Radio One Live", text(screen, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(host.audio.isStreaming());
        assertNotNull(shadowOf(host.audio).getLastForegroundNotification());
    }

    @Test
    public void aTappedRowPlaysItsTrackFromTheAssets() {
        // Row 1 is an asset track: it plays at index 1 without streaming.
        StationScreenTest.row(screen, 1).performClick();
        host.deliver();

        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
        assertEquals("Morning Show", text(screen, R.id.track_title));
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());
        assertEquals(false, host.audio.isStreaming());
    }

    @Test
    public void pauseThenPlayResumesTheSameTrack() {
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The time blinks while paused
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // idleMainLooper with a span runs the tasks due within those 500 ms, so the scheduled
        // blink toggles happen without real waiting.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNotEquals(shown, time.getVisibility());

        AudioItem paused = host.audio.getCurrentItem();
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
        // == checks identity: resuming must keep the very same AudioItem instance rather than load
        // the track again.
        assertTrue(paused == host.audio.getCurrentItem());
    }

    @Test
    public void theStopButtonAndMenuItemStop() {
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stopping resets the shown position to 0:00, the TimeFormatter form of position 0.
        assertEquals("0:00", text(screen, R.id.time_current));

        // Playback is restarted first so the Stop options item has something to stop.
        click(R.id.play);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.deliver();
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlaybackState());
    }

    @Test
    public void contextGroupsPauseAndStopTheCurrentTrackOnly() {
        // Both items are in group 16; the test expects the one whose id is 2 to leave track 0
        // playing, and the one whose id is 0, the current index, to pause it.
        RoboMenuItem pauseOther = new RoboMenuItem(2);
        pauseOther.setGroupId(16);
        screen.onContextItemSelected(pauseOther);
        host.deliver();
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());

        RoboMenuItem pauseCurrent = new RoboMenuItem(0);
        pauseCurrent.setGroupId(16);
        screen.onContextItemSelected(pauseCurrent);
        host.deliver();
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getPlaybackState());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        // Uses the action strings AudioService reports rather than fixed ones, so the test follows
        // a change to them.
        host.start(new Intent(host.audio.getNextAction(), null, screen, AudioService.class));
        host.deliver();
        assertEquals("Morning Show", text(screen, R.id.track_title));

        host.start(new Intent(host.audio.getPreviousAction(), null, screen, AudioService.class));
        host.deliver();
        assertEquals("Radio One Live", text(screen, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
    }

    @Test
    public void theEndOfATrackAdvancesPerTheRepeatMode() {
        // Calling onCompletion stands in for the player reaching a track's end; in the default
        // mode it moves from track 0 to track 1.
        host.audio.onCompletion(null);
        host.deliver();
        assertEquals("Morning Show", text(screen, R.id.track_title));

        // Under single-track repeat an automatic advance returns the current index, as
        // PlaylistTest shows, so the track stays at 1.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        host.audio.onCompletion(null);
        host.deliver();
        assertEquals(1, host.audio.getPlaylist().getCurrentIndex());

        // With repeat off, two completions go from 1 to 2 and then past the last track, where an
        // automatic advance gives -1: playback stops and the index stays at 2.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        host.audio.onCompletion(null);
        host.audio.onCompletion(null);
        host.deliver();
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlaybackState());
        assertEquals(2, host.audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void theModesAreStoredAndGivenToTheService() {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));

        // The modes are stored as enum names in the preferences named after AudioActivity, not
        // after the screen's own class.
        SharedPreferences prefs = screen.getSharedPreferences(
                "com.mivorio.dev641680.app776916.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());

        // With shuffle on, an automatic advance never returns the current index, so from index 0
        // it must leave 0.
        host.audio.onCompletion(null);
        assertNotEquals(0, host.audio.getPlaylist().getCurrentIndex());
    }

    // As a download's autoplay intent of Radio225762 plays: the service has that playlist's manager load it
    private void playRadio225762Track(Intent play) throws IOException {
        // Saves a two-track asset playlist file for Radio225762 first, so the manager's load finds
        // it.
        host.saveRadio225762Playlist(new String[]{"Radio225762/radio_playlist_3/evening_jazz.mp3", "Radio225762/radio_playlist_3/night_talk.mp3"},
                new String[]{"Evening Jazz", "Night Talk"}, new String[]{"asset", "asset"});
        // This load intent goes into the PLAY intent as a PendingIntent; the test expects the
        // service to fire it, switch its playlist id to Radio225762 and play once the playlist is
        // loaded.
        Intent load = Radio225762_PlaylistManager.createLoadIntent(screen, "Radio225762_playlist.json");

        // A fresh request code keeps this PendingIntent from being matched with another one built
        // from an equal intent.
        host.start(play.setAction("com.mivorio.dev641680.app776916.audio.action.PLAY").setClass(screen, AudioService.class)
                .putExtra("com.mivorio.dev641680.app776916.extra.PLAYLIST_ID", Radio225762.class.getName())
                .putExtra("com.mivorio.dev641680.app776916.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(screen, RequestCodes.next(), load, 0)));
        host.deliver();
        assertEquals(Radio225762.class.getName(), host.audio.getPlaylist().id);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getPlaybackState());
    }

    @Test
    public void aTrackOfAnotherPlaylistIsPlayedOnceItsManagerLoadsIt() throws IOException {
        // Index 1 of the saved playlist is Night Talk.
        playRadio225762Track(new Intent().putExtra("com.mivorio.dev641680.app776916.extra.TRACK_INDEX", 1));
        assertEquals("Night Talk", host.audio.getNowPlayingText());
    }

    @Test
    public void withoutATrackIndexTheLoadedPlaylistsCurrentTrackIsPlayed() throws IOException {
        // With no TRACK_INDEX, the test expects the loaded playlist's current track, Evening Jazz.
        playRadio225762Track(new Intent());
        assertEquals("Evening Jazz", host.audio.getNowPlayingText());
    }

    @Test
    public void aSourceThatFailsShowsTheErrorAsTheTitle() {
        // ShadowMediaPlayer throws this IOException when row 2's URL is set as the data source, so
        // the track cannot start.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://radio-one.example.com/archive/interview.mp3"),
                new IOException("connection refused"));

        StationScreenTest.row(screen, 2).performClick();
        host.deliver();

        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlaybackState());
        // The first argument is the failure message, which shows the actual title when the check
        // fails.
        assertTrue(text(screen, R.id.track_title), text(screen, R.id.track_title).contains("connection refused"));
        assertTrue(text(screen, R.id.track_title).startsWith("Unable to play The Interview"));
    }
}
