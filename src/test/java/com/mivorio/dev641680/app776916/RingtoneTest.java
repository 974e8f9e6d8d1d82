/*
 * Starts SetRingtoneService through a ServiceHost with the extras a screen passes: the item, its
 * asset folder and the ringtone type. Each test checks the RINGTONE_SET or ERROR broadcast that
 * follows, and for success also the system default and the copied file. Each test begins with
 * external storage marked mounted and a receiver for both broadcasts.
 */
package com.mivorio.dev641680.app776916;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Setting a track as the ringtone, notification or alarm sound with SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest extends AppTest {
    private static final String PREFIX = "com.mivorio.dev641680.app776916.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private Broadcasts sent;

    @Before
    public void mountStorage() {
        // The copy goes to public external storage, so the shadow environment is told that storage
        // is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new ServiceHost();
        sent = new Broadcasts(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
    }

    // The intent that a screen's setAsRingtone starts the service with
    private Intent setAs(AudioItem item, String folder, int type) {
        return new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
    }

    @Test
    public void anAssetBecomesTheDefaultNotificationSound() {
        // The asset file name is taken relative to the folder that the intent carries.
        AudioItem item = new AudioItem("morning_show.mp3", "Morning Show", "", AudioItem.Type.ASSET);

        host.start(setAs(item, "Radio225761/radio_playlist_1", RingtoneManager.TYPE_NOTIFICATION));

        assertEquals(PREFIX + "RINGTONE_SET", sent.last().getAction());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // The asset is copied into the public Notifications directory under its own name; a
        // non-empty file shows that bytes were written.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "morning_show.mp3");
        assertTrue(copy.length() > 0);
    }

    @Test
    public void audioThatCannotBeReadOrIsLiveIsAnError() {
        // No such asset exists in the folder, so nothing can be copied and ERROR is sent.
        host.start(setAs(new AudioItem("missing.mp3", "Missing", "", AudioItem.Type.ASSET),
                "Radio225761/radio_playlist_1", RingtoneManager.TYPE_ALARM));
        assertEquals(PREFIX + "ERROR", sent.last().getAction());

        // Cleared so that last() cannot return the earlier ERROR if the second start sends
        // nothing.
        sent.received.clear();
        // A live stream has no fixed file to copy, so the test expects ERROR.
        host.start(setAs(new AudioItem("http://radio-one.example.com:8000/live", "Live", "", AudioItem.Type.STREAM),
                null, RingtoneManager.TYPE_RINGTONE));
        assertEquals(PREFIX + "ERROR", sent.last().getAction());
    }

    @Test
    public void aGrantedPermissionWithNoTrackPendingOnlyTellsTheUser() {
        Radio225761 screen = Robolectric.buildActivity(Radio225761.class).setup().get();
        host.deliver();

        // The test expects this storage grant, arriving with no track picked first, to show a
        // toast and start nothing.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        // The host reports no further start, so the grant started no service.
        assertEquals(null, host.next());
    }
}
