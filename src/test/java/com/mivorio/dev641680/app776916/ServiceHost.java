package com.mivorio.dev641680.app776916;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Android system's part in the tests: binds the screens to the running AudioService and
 * AudioCacheService, delivers the intents that the app starts services with, and has ShadowMediaPlayer,
 * the audio device, play every source for a minute.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per host takes every start, as the system keeps a single running service.
     */
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

    ServiceHost() {
        // Every data source reports a 60000 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowApplication shadow = shadowOf(app);
        // A screen binding by this component name is handed the binder of this very instance.
        shadow.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        // The cache service is registered by intent, matching the intent the screens bind it with.
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Saves the playlist file that Radio225762 opens fresh, holding the given tracks. */
    void saveRadio225762Playlist(String[] files, String[] titles, String[] types) throws IOException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).addTracks(files, titles, titles, types);
        builder.id = Radio225762.class.getName();
        new Playlist.PlaylistFile(builder.build()).write(app, "Radio225762_playlist.json");
    }

    /** Delivers every started intent, and what each posts, until none is left. */
    void deliver() {
        // Idle first, so services started from posted work during setup are queued before
        // draining.
        ShadowLooper.idleMainLooper();
        for (Intent intent = next(); intent != null; intent = next()) {
            start(intent);
            // Idle after each start, since a handler may post work that starts further services.
            // The loop ends only when a round starts nothing new.
            ShadowLooper.idleMainLooper();
        }
    }

    /** The next intent a service was started with, or null. */
    Intent next() {
        return shadowOf(app).getNextStartedService();
    }

    /** Runs one start of a service: the running ones take it, an IntentService handles it here, in a new instance. */
    void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        // This check must come before the cache branch below, or a bind would be run as a start.
        if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())) {
            // Robolectric lists the intents of bindService among the started ones; a bind is not a start
        }
        else if (name.equals(AudioService.class.getName())) {
            // The flags are always 0 and the startId always 1.
            audio.onStartCommand(intent, 0, 1);
        }
        else if (name.equals(AudioCacheService.class.getName())) {
            cache.onStartCommand(intent, 0, 1);
        }
        else {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                // Any other service must be an IntentService; another Service type fails this cast
                // with ClassCastException rather than AssertionError.
                IntentService service = (IntentService) Robolectric.buildService(type, intent).create().get();
                // onHandleIntent is protected, so it is called reflectively and runs synchronously
                // on the test thread instead of a worker.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                // An exception thrown by the handler arrives as InvocationTargetException, so it
                // also fails the test here.
                throw new AssertionError(e);
            }
        }
    }
}
