/*
 * Checks Playlist's navigation and expansion rules on small built playlists, with no screen or
 * service. threeTracks builds three asset entries under a chosen repeat mode. The last test serves
 * .pls text from a LocalServer to check how remote playlist files are expanded.
 */
package com.mivorio.dev641680.app776916;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The playlist's rules: how next and previous move under the modes, and how the builder expands playlist files.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest extends AppTest {

    private static Playlist threeTracks(Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title").addTracks(
                new String[]{"a.mp3", "b.mp3", "c.mp3"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"});
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // Repeat off at the last index: an automatic advance gives -1, while a manual one wraps to
        // 0. next moves the current index, so previous starts from 0 and stays there without
        // wrapping.
        assertEquals(-1, off.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, off.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, off.previous());

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats only on an automatic advance; a manual next still moves from 1 to 2.
        assertEquals(1, one.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, one.next(Playlist.AdvanceMode.MANUAL));

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: from 2 to 0, then previous goes from 0 back to 2.
        assertEquals(0, all.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, all.previous());
    }

    @Test
    public void shuffleNeverRepeatsTheCurrentTrack() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Twenty automatic advances, each checked against the index just before it.
        for (int i = 0; i < 20; i++) {
            int current = playlist.getCurrentIndex();
            int next = playlist.next(Playlist.AdvanceMode.AUTOMATIC);
            assertEquals(true, next != current && playlist.isValidIndex(next));
        }
    }

    @Test
    public void aRemotePlsIsExpandedIntoItsEntriesAndAnUnreadableOneIsAnError() throws IOException {
        try (LocalServer server = new LocalServer()) {
            // The .pls file lists an absolute URL and a relative "backup", which must resolve
            // against the file's own URL to /radio/backup.
            server.serve("/radio/list.pls", "audio/x-scpls", ("[playlist]\nNumberOfEntries=2\n"
                    + "File1=http://mirror.example.com:8000/live\nTitle1=Mirror\nFile2=backup\nTitle2=Backup\n").getBytes());

            Playlist playlist = new Playlist.PlaylistBuilder("id", "title").addTracks(
                    new String[]{server.url("/radio/list.pls")}, new String[]{"List"},
                    new String[]{"Two streams"}, new String[]{"stream"}).build();

            // Entries take their titles from the .pls file, while the description and the stream
            // type come from the row that named the file.
            assertEquals(2, playlist.size());
            assertEquals("Mirror", playlist.getItem(0).title);
            assertEquals(server.url("/radio/backup"), playlist.getKey(1));
            assertEquals("Two streams", playlist.getItem(1).description);
            assertEquals(true, playlist.getItem(1).type.isLiveStream());

            // Nothing is registered for /radio/missing.m3u, so the server answers 404 and build()
            // returns null.
            assertNull(new Playlist.PlaylistBuilder("id", "title").addTracks(
                    new String[]{server.url("/radio/missing.m3u")}, new String[]{"Missing"},
                    new String[]{""}, new String[]{"stream"}).build());
        }
    }
}
