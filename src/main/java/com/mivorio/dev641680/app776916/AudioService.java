/*
 * Plays one Playlist with a single MediaPlayer at a time. Start commands enter through
 * onStartCommand. A PLAY for a playlist other than the held one is deferred: the id and index are
 * stored, the playlist's load PendingIntent is fired, and onPlaylistLoaded finishes the request.
 * playTrack releases the old player, chooses a source (cached file, asset or URL) and prepares
 * asynchronously. onPrepared then starts playback, and setState puts the service in the foreground
 * and begins broadcasting the position once a second. The static instance lets the static playlist
 * hooks reach the running service; they post their work to the main looper.
 */
package com.mivorio.dev641680.app776916;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer and tells the screens what it does through local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; the name() of each state is sent as the
     * STATE extra.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Every action, extra and broadcast name is built on this prefix, so receivers must match the
     * full strings.
     */
    private static final String PREFIX = "com.mivorio.dev641680.app776916.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_player";
    /** The cache file the screens share, whose downloads are played from the cache. */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * The position updater and the playlist hooks run on the main looper, the same thread as the
     * service's lifecycle callbacks.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The running service, told of the playlists the managers load and expand. */
    private static AudioService instance;

    /** The kind of screen that plays (3: a radio screen), sent with each state change. */
    public int playerType;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Only setState changes it, and setState also copies it into the playlist.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Set by setDataSource, and true only when the URL itself is handed to the player.
     */
    private boolean streaming;
    private boolean updateUi = true;

    // A track to play once its playlist is loaded
    private String pendingPlaylistId;
    /**
     * -1 means the playlist's current track, which play resolves.
     */
    private int pendingIndex = -1;

    /**
     * The runnable reschedules itself only while Playing with updateUi on; a pause or stop ends
     * the chain on its next tick.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing && updateUi) {
                broadcastPosition();
                mainHandler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * These expose the private action strings so other code can build start intents.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // NotificationChannel exists only from API 26; the builder's channel id has no effect on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing; NEXT and PREVIOUS also need a playlist.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // playerType keeps its old value when the extra is absent.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Deferred only when both the id and the load intent are given and the held playlist
            // differs. Otherwise play works on whatever playlist is held; when none is held, play
            // returns without doing anything.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not this playlist: have its manager load it, then play
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                // Shows the title right away, while the playlist is still loading.
                if (intent.hasExtra(EXTRA_TITLE))
                    setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The wait is abandoned, so a later load of that playlist will not start
                    // playback.
                    pendingPlaylistId = null;
                }
            }
            else {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        }
        else if (ACTION_NEXT.equals(action) && playlist != null) {
            // playTrack ignores any index that isValidIndex rejects.
            playTrack(playlist.next(Playlist.AdvanceMode.MANUAL));
        }
        else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playTrack(playlist.previous());
        }
        // The service is not recreated after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        mainHandler.removeCallbacks(positionUpdater);
        // Cleared only if it still points here, so a newer instance keeps its reference.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /** A manager loaded a playlist: a service waiting for it plays its track, a stopped one holding it takes the new copy. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posting runs the change on the main thread, so it cannot interleave with a command being
        // handled.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || loaded == null)
                    return;
                // A pendingIndex of -1 plays the current track, as play resolves it.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.play(service.pendingIndex);
                }
                else if (service.isStopped() && loaded.isSameAs(service.playlist)) {
                    service.playlist = loaded;
                }
            }
        });
    }

    /** A manager expanded a playlist anew: a stopped service lets its old copy go, to be handed the new one. */
    static void onPlaylistExpanded(final Playlist expanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A stopped service drops its old copy of the playlist, so the next load hands it
                // the fresh one.
                if (service != null && service.isStopped() && expanded.isSameAs(service.playlist))
                    service.playlist = null;
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether the service broadcasts the play position every second; screens that poll it turn this off. */
    public void setUpdateUi(boolean updateUi) {
        this.updateUi = updateUi;
        // The chain is removed and run once, so turning updates on while Playing sends a position
        // at once without starting a second chain.
        mainHandler.removeCallbacks(positionUpdater);
        positionUpdater.run();
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the track plays from the network rather than from the cache or the assets. */
    public boolean isStreaming() {
        // The flag survives a stop, so the state check keeps a stopped service from reporting
        // streaming.
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The play position in milliseconds, or -1 when nothing is playing or paused. */
    public int getCurrentPosition() {
        // -1 also covers Preparing, when the player has no usable position.
        if (player == null || (state != PlaybackState.Playing && state != PlaybackState.Paused))
            return -1;
        return player.getCurrentPosition();
    }

    // Resumes the track when it is the paused one, else plays it from the start
    private void play(int index) {
        if (playlist == null)
            return;
        if (index == -1)
            index = Math.max(playlist.getCurrentIndex(), 0);

        // The same track while Playing or Preparing is left as it is. After a stop the player is
        // null, so the same track restarts from the beginning.
        if (player != null && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        // The old player is released first, so only one MediaPlayer ever exists.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        setNowPlayingText(currentItem.title);
        // TRACK_CHANGED goes out before preparing, so screens update before any sound plays.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(currentItem);
            // Preparing is set only after the source is accepted; a source that fails goes
            // straight to fail and Stopped.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage());
        }
    }

    // A cached download, an asset of the playlist's folder, or the URL
    private void setDataSource(AudioItem item) throws IOException {
        // This may be null when no map is registered under this name, which skips the cache.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        String cachedPath = cache != null && item.isCacheable() && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
        streaming = false;
        // If the cached file is gone, a cacheable item falls through to streaming its URL.
        if (cachedPath != null && new File(cachedPath).exists()) {
            player.setDataSource(cachedPath);
        }
        else if (item.isAsset()) {
            String folder = playlist.folder;
            // For example, folder "jazz" and uri "a.mp3" open "jazz/a.mp3"; a null or empty folder
            // opens the uri alone.
            AssetFileDescriptor asset = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            try {
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } finally {
                // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                asset.close();
            }
        }
        else {
            // Reached by streams, by items not cached, and by cached items whose file is missing.
            streaming = true;
            player.setDataSource(item.uri);
        }
    }

    private void pause() {
        // Only a Playing track can pause; a pause during Preparing is ignored.
        if (state != PlaybackState.Playing)
            return;
        player.pause();
        setState(PlaybackState.Paused);
        // This sends a final position, because the updater chain stops once the state leaves
        // Playing.
        broadcastPosition();
    }

    /** Stops the track; it stays the current one. */
    public void stopPlayback() {
        // With the player gone, getCurrentPosition returns -1, but currentItem stays the current
        // track.
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track the playlist advances per its repeat and shuffle modes, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Only AUTOMATIC playlists advance on their own; -1 from next means there is nothing left,
        // so playback stops.
        if (playlist != null && playlist.autoMode == Playlist.PlaylistAutoMode.AUTOMATIC) {
            int next = playlist.next(Playlist.AdvanceMode.AUTOMATIC);
            if (next != -1) {
                playTrack(next);
                return;
            }
        }
        stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("(" + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    // Stops, then tells the screens why
    private void fail(String reason) {
        // Stopping first sends the Stopped state before the error broadcast.
        stopPlayback();
        String message = getString(R.string.unable_to_play, currentItem != null ? currentItem.title : "");
        // For example, what 1 and extra 2 append " (1, 2)"; a null exception message appends
        // nothing.
        if (reason != null)
            message += " " + reason;
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist carries the state too, so code holding only the playlist can read it.
        if (playlist != null)
            playlist.playerState = newState;

        if (newState == PlaybackState.Playing) {
            // Each change to Playing calls startForeground again, which rebuilds the notification
            // with the current title.
            startForeground(R.id.audio_player_notification, buildNotification());
            mainHandler.removeCallbacks(positionUpdater);
            positionUpdater.run();
        }
        else {
            // A pause keeps the notification; a stop (or Preparing's false) decides whether it is
            // removed.
            stopForeground(newState == PlaybackState.Stopped);
        }

        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void setNowPlayingText(String text) {
        // A null title becomes "", so the text extra is never null.
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void broadcastPosition() {
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                .putExtra(PREFIX + "extra.SEEK_POSITION", Math.max(getCurrentPosition(), 0)));
    }

    private void broadcast(Intent intent) {
        // An intent carrying a category matches only filters that list it, so receivers must
        // include DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    // The notification opens the screen whose playlist plays
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            // The playlist id is taken as the class name of the screen activity to open.
            Intent screen = new Intent().setClassName(this, playlist.id)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent, updated to the latest screen.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
