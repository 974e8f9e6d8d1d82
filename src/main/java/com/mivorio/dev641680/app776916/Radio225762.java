/*
 * Runs one radio screen: a playlist of tracks shown in a RecyclerView, with play, pause and stop
 * controls driving a bound AudioService and a bound AudioCacheService. The playlist is either
 * built at once from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * the Radio225762_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. The services are bound and the receivers registered in onStart, then
 * unbound and unregistered in onStop, so audioService, cacheService and the receivers are only
 * live between those two calls. Playback changes arrive as local broadcasts and update the title,
 * time text, seek bar and play/pause buttons. Context menu entries set sounds through permission
 * and settings round trips, share text, manage cache downloads and open a track info dialog fed by
 * background tasks; the dialog state survives recreation through the saved instance bundle.
 */
package com.mivorio.dev641680.app776916;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own track and context
 * menu listener for the PlaylistAdapter, which is why the adapter is built with this passed three
 * times.
 */
public class Radio225762 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectedListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;

    /**
     * One checker shared by all instances; isParentReachable asks it about this activity with the
     * "material" key each time it is called.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, so any state the checker keeps is shared across
        // instances of this activity.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names come from the string array resource, so changing the parent screens means
        // editing that array, not this code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio225762_activity_title);
    }
    // Playback control buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Track title, elapsed time and seek bar views
    private TextView titleText;
    private TextView timeText;
    private SeekBar seekBar;

    /**
     * Starts at -1 and is filled in onCreate from StationNames.getStyle; the station name it
     * selects is the fallback share text when no track text can be built.
     */
    int stationIndex = -1;
    /**
     * Holds the sound request (1 ringtone, 2 notification, 3 alarm) across the permission dialog,
     * the runtime permission request and the write settings screen; pendingIndex holds the track
     * index, and both go back to -1 once a flow finishes or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;

    /**
     * Obtained in onCreate before onStart runs, so it is ready when the three receivers are
     * registered.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is non-null only between onStart and onStop; the null checks there keep a
     * receiver from being registered twice or unregistered when it never was.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set from onToolbarSwatchReady and used as the background of the controls layout.
     */
    private int toolbarColor;
    /**
     * Default text color for the controls until applyToolbarColors replaces it from the theme or
     * from a swatch.
     */
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarThemeColor = 0xdfffffff;

    // The audio service and the state of the service connection
    private AudioService audioService;
    /**
     * serviceBinding turns true when bindService is called and serviceBound when the connection
     * arrives; onStart checks both so a second bind is never issued while the first is still
     * pending, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates one context menu entry in buildTrackMenu and the matching group in
     * onContextItemSelected; all start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareOptionAllowed = false;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Tells the next blinker tick what to do: true shows the time text, false hides it, and each
     * tick flips it.
     */
    private boolean blinkVisible = false;

    // Blinks the time indicator while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeText != null) {
                if (blinkVisible) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Used to post track info dialog updates
    private final Handler handler = new Handler();

    // Updates the seek bar and time indicator once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            // If the audio service is available...
            if (audioService != null) {

                // If the seekbar is visible...
                if (seekBar != null) {

                    // Update the seekbar position
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position, and the text falls back
                    // to "0:00" instead of formatting the sentinel.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        // Update the time indicator
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    // If the audio is still playing...
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the next run to that view's message
                        // queue; the loop continues only while playback is active.
                        seekBar.postDelayed(Radio225762.this.progressRunnable, 1000L);
                    }
                    // Returning here keeps the time-only branch below from updating the text again
                    // and posting a second copy of the runnable.
                    return;
                }

                // Update the time indicator
                int currentPosition = audioService.getCurrentPosition();
                // Same -1 sentinel as above, used when there is no seek bar and only the time text
                // is kept current.
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }

                // If the audio is still playing...
                if (audioService.isPlaying()) {
                    // setTimeText above looks up timeText when it was null, so by this point it
                    // refers to the time view if the layout has one.
                    timeText.postDelayed(Radio225762.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Replaced when the playlist manager delivers a loaded or expanded list, and by the service's
     * own instance in onServiceConnected when both describe the same list.
     */
    private Playlist playlist;
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;

    // This is our scrollable list view
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent; it is consumed once, by
     * updateAdapter or by onServiceConnected, whichever first has both a playlist and a service.
     */
    private int autoPlayIndex = -1;
    /**
     * True only on a fresh launch that did not come from the notification; once a play attempt is
     * made for it, it is cleared so recreation never restarts playback.
     */
    private boolean autoPlayPending;

    /**
     * A single Toast is reused so a quick series of messages replaces the shown text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Set by cacheConnection; when it is null the context menu handlers fall back to starting
     * AudioCacheService with intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private Radio225762.CacheSyncTask syncTask;
    private CacheListener cacheHelper;

    private MenuItem refreshMenuItem;

    /**
     * Records that the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is created, and the flag is saved across
     * recreation.
     */
    private boolean startProgress;
    /**
     * Decides whether the playlist goes through the playlist manager (load, expand, save) or is
     * built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item in the options menu; it is set whenever the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retained;

    /**
     * Last text given to setTitleText, kept even if the title view is missing so it can be saved
     * and shown again after recreation.
     */
    private String statusText;

    // This list of members deals with showing and retaining track info dialog state
    boolean showingTrackInfo;
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; onPrepareDialog for dialog 3 reads it to pick a task, and
     * it is saved as a parcelable so a restored activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Running info task, if any; cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    InfoTask infoTask;
    /**
     * Declared volatile so a write from another thread is seen by the UI thread; isNewHtml
     * compares a live stream's uri with it to decide whether to start a fresh stream info fetch.
     */
    volatile String lastHtml;

    /**
     * Static entry point that forwards to the private showTrackInfo, so package code holding only
     * an activity reference can deliver a result.
     */
    static void deliverTrackInfo(Radio225762 radio, AudioItem item, StreamMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    /**
     * Resets the dialog scroll offset and returns 0 so a caller can use it inside an expression.
     */
    static int resetTrackInfoScroll(Radio225762 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the pending item and returns null for use in an expression.
     */
    static AudioItem clearPendingItem(Radio225762 radio) {
        radio.pendingItem = null;
        return null;
    }

    /**
     * Clears the running task reference and returns null for use in an expression.
     */
    static InfoTask clearInfoTask(Radio225762 radio) {
        radio.infoTask = null;
        return null;
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the controls stub, the RecyclerView and the ad container
        // looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio225762_activity_title);

        // Inflate the stub controls (if they have not yet been inflated)
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Fields are null on a fresh instance, so each button is looked up once and then given
        // this activity as its click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Look up the list view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row size changes do not change the RecyclerView's own size, so it can skip a full
        // relayout when the adapter content changes.
        recyclerView.setHasFixedSize(true);

        // This tells the RecyclerView to use the LinearLayoutManager which is simple list view
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If no currentStation was passed in the saved instance state
        if (stationIndex == -1) {
            // Restore it from shared preferences
            stationIndex = StationNames.getStyle(this);
        }

        // True when a track info dialog was open or a fetch was pending; it makes the load request
        // pass a zero maximum age.
        boolean restoringTrackInfo;

        // When the activity is restored...
        if (savedInstanceState != null) {
            // Restore the track info dialog and action state
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the last title shown before recreation.
                setTitleText(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Check if activity was started with the auto play track extra
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Both extras are read with defaults, so an intent without them means no autoplay
            // index and not from the notification.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Check if we should auto play...
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If we are not already in the process of loading or expanding
        if (!Radio225762_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if this is an expandable playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio225762_track_types, R.array.Radio225762_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Accept a saved playlist up to a day old, unless track info is being restored
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;

                // Ask the playlist manager to load the existing playlist
                Intent loadIntent = new Intent("com.mivorio.dev641680.app776916.Radio225762.PlaylistManager.action.LOAD", null, this, Radio225762_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.FILENAME", "Radio225762_playlist.json");
                loadIntent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // Build the playlist from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio225762/radio_playlist_3";
                builder = builder.addTracks(this, R.array.Radio225762_track_files, R.array.Radio225762_track_titles, R.array.Radio225762_track_descriptions, R.array.Radio225762_track_types);
                builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                // In onCreate there is no playlist and no bound service yet, so getShuffleMode
                // returns SEQUENTIAL here.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id that isSameAs comparisons with the
                // service's playlist rely on.
                builder.id = getClass().getName();

                playlist = builder.build();
                updateAdapter();
            }
        } else {
            // Only a fresh start recomputes the flags; a recreation keeps the values read from the
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio225762_track_types, R.array.Radio225762_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio225762_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet, so this only sets startProgress and the animation
                // starts in onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }

        // Configure the control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentContainer);

        // Remember the current display rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Sets toolbarTextColor (from the theme when textColor is -1, otherwise from the argument),
     * derives toolbarThemeColor as the theme's secondary color for it, then tints the play, pause
     * and stop icons with SRC_IN and colors the title and time texts; -1 is also the int value of
     * opaque white, so that color takes the theme path.
     */
    private void applyToolbarColors(int textColor) {

        if (textColor == -1) {
            //
            // Configure initial text color
            //
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme resource id of 0 means the attribute is not set, and the current text color
            // is kept.
            if (themeId != 0) {
                toolbarTextColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            toolbarTextColor = textColor;
        }

        // Falls back to the text color when the theme gives no toolbar theme.
        toolbarThemeColor = toolbarTextColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarThemeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), toolbarTextColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and replaces its color with the text color.
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {

        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Builds "radio_event" from the lowercased type name.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {

        super.onStart();

        // Get player type from preferences when we start
        playerType = PodcastPreferences.getPlayerType(this);

        // If the service is not bound...
        if (!serviceBound && !serviceBinding) {
            // Bind the audio service
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev641680.app776916.audio.action.START", null, this, AudioService.class);
            // Player type 3 is the same value this class writes into audioService.playerType
            // wherever it hands over a playlist.
            intent.putExtra("com.mivorio.dev641680.app776916.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Start and bind the audio cache service, so a download outlives the screen; CacheSyncTask runs once it is connected
        startService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class));
        // This bind is undone unconditionally in onStop, matching this unconditional bind.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            // All five audio actions go to one receiver, which ignores them unless the service is
            // playing this screen's playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app776916.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev641680.app776916.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev641680.app776916.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev641680.app776916.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev641680.app776916.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app776916.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev641680.app776916.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app776916.Radio225762.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641680.app776916.Radio225762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641680.app776916.Radio225762.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641680.app776916.Radio225762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641680.app776916.Radio225762.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until audioService is set; onServiceConnected calls it again once the
        // service arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad loader is reset only on the expandable-playlist path.
        if (playlistExpandable) {
            AdLoader.reset();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the list state
        saveListState();

        // A retain during a configuration change sets this true; the next pause clears it.
        retained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the ad into the same container used in onCreate.
        LinearLayout contentContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentContainer);
    }

    @Override
    public void onStop() {

        super.onStop();

        // If the playlist is expandable but it is not being saved or expanded...
        if (playlistExpandable && !Radio225762_PlaylistManager.isSavingOrExpanding(this)) {
            // Ask the playlist manager to save the existing playlist
            savePlaylist();
        }

        // Cancel the cache sync task
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // If the audio service is bound or being bound...
        if (serviceBound || serviceBinding) {
            // Unbind the service
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // cacheService itself is kept, but cacheBound goes false until the next connection.
        unbindService(cacheConnection);
        cacheBound = false;

        // Each receiver is unregistered and nulled so onStart can create and register a fresh one.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // A null titleText makes updatePlaybackUi show the service's now-playing text on the next
        // start; a null seekBar makes the Stopped handler look it up again.
        titleText = null;
        seekBar = null;

        // Collapses the refresh item and clears startProgress so a stale animation is not
        // restored.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {

        // Cancel any running track info task
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // These really just keep track of the state of the dialogs
        if (pendingItem != null) {
            // Written only when a fetch is pending, so on restore a non-null item means dialog 3
            // was active.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The live scroll offset of the dialog is copied into the field before saving, so
                // a rotation keeps the reader's place.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Builds an empty playlist with this screen's folder, modes and id, publishes it as the
        // manager's current playlist, then sends EXPAND with the four resource array ids, the file
        // name and save-after-expanding; the manager replies with PLAYLIST_EXPANDED or an ERROR
        // status, and the refresh animation runs until then.
        Intent expandIntent = new Intent("com.mivorio.dev641680.app776916.Radio225762.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio225762_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio225762/radio_playlist_3";
        builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist playlist = builder.build();

        // The playlist must be published before the intent is sent, because the manager works on
        // its current playlist rather than one carried in the intent.
        Radio225762_PlaylistManager.setCurrentPlaylist(playlist);

        expandIntent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.FILES_RES_ID", R.array.Radio225762_track_files);
        expandIntent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio225762_track_titles);
        expandIntent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio225762_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio225762_track_types);
        expandIntent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.FILENAME", "Radio225762_playlist.json");
        expandIntent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the new playlist, restores the saved
     * scroll position, then handles one pending autoplay when both the playlist and the service
     * exist.
     */
    private void updateAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio225762);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Without a playlist or service the autoplay fields stay set, and onServiceConnected
        // handles them later.
        if (playlist != null && audioService != null) {
            // Example: autoPlayIndex 4 with the service stopped plays track 4; with the service
            // paused on this same playlist nothing starts; either way the index goes back to -1
            // and autoPlayPending to false.
            if (autoPlayIndex >= 0) {
                boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing to autoplay, so the pending flag is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored; the event name and title calls produce values that are
        // not stored.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the index current in the playlist, hands the playlist to the service and sends it a
     * play intent with the track index; nothing is sent when the adapter has no item at that index
     * or there is no service.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter != null ? adapter.getItem(index) : null;
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setUpdateUi(false);

            // Tell the audio service to play...
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app776916.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleText makes the next updatePlaybackUi show the new track's now-playing
            // text.
            titleText = null;
            // If the connection dropped, the play intent is reused to bind again; the UI is
            // refreshed when the connection arrives instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences that store the REPEAT_MODE and PLAYLIST_MODE enum names written below.
        return getSharedPreferences("com.mivorio.dev641680.app776916.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, stores its name with a synchronous
     * commit, and shows the message only when it is non-empty, so menu calls passing null stay
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object after onServiceConnected adopted the service's instance, then persists the name and
     * shows the message if given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioServiceList = audioService != null ? audioService.getPlaylist() : null;
        if (audioServiceList != null) {
            audioServiceList.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Takes the mode from the local playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists; the null check always passes since result starts null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void restoreScrollPosition() {
        // Start with the list at the position it was when it was last stopped
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (for example an empty
     * list), plus the playlist's player state and current index when a playlist exists.
     */
    private void saveListState() {

        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            // Get shared preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Save the list position so the list reopens at the same place
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // If the share option is allowed
        if (shareOptionAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            // Make the share icon a share icon
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Remove the share option
            menu.removeItem(R.id.share);
        }

        // If the playlist is expandable...
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class's three-argument variant with the inflater and menu already filled
        // here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh:
                // The list position is saved before expanding so the refreshed list can reopen at
                // the same place.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text when it has a track, from
                // the playlist's current item otherwise, and from the station name as a last
                // resort.
                String text = "";

                // If the audio service thinks it is playing...
                if (audioService != null && audioService.hasTrack()) {

                    // Get the now playing text
                    String title = audioService.getNowPlayingText();
                    // The "no track" placeholder is excluded, so an idle service does not produce
                    // "listening to" followed by that placeholder.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    // If the current item should show a URL...
                    AudioItem currentItem = audioService.getCurrentItem();
                    // For URL items the link is appended after a space, or used alone when there
                    // was no title text.
                    if (currentItem != null && currentItem.isUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    text = getNowPlayingText(playlistItem);
                }

                // If nothing was selected...
                if (text.length() == 0) {

                    // Just use a generic message
                    text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                // Sends the service's stop action as a start command rather than calling the
                // service directly.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        // If we did not handle the event... let the superclass have a shot at it
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * True only when the service exists and holds a playlist that isSameAs this screen's; most UI
     * updates and the prev/next routing depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void buildTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, since a device without one cannot use a
            // ringtone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound groups need the write settings permission first; without it the settings
            // screen round trip runs and onActivityResult resumes the request.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    // Share text is built from the selected item, not the playing one, with the
                    // station name as fallback.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            String text = getNowPlayingText(currentItem);

                            // If nothing was selected...
                            if (text.length() == 0) {

                                // Just use a generic message
                                text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Storing the item before showDialog(3) lets onPrepareDialog find it and start the
            // matching info task.
            case 6:
                // If there is a playlist...
                if (playlist != null) {
                    // Get the selected audio item
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Show the info dialog
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads the item and plays it when done; live streams and items that are not
            // cacheable are skipped.
            case 11:
                // If there is a playlist...
                if (playlist != null) {

                    // Get the selected audio item
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // If it is cacheable and not live
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Create a pending intent to prepare to start the audio service
                            int nextRequestCode = RequestCodes.next();

                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev641680.app776916.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev641680.app776916.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev641680.app776916.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev641680.app776916.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev641680.app776916.extra.PLAYLIST_MANAGER_PREFIX", Radio225762_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev641680.app776916.extra.TITLE", title);
                            }

                            // Prepare a playlist load intent to be used when audio service is restarted after being killed by the system
                            Intent loadIntent = Radio225762_PlaylistManager.createLoadIntent(this, "Radio225762_playlist.json");

                            // Wrap the load intent in a pending intent and add it to the audio service start intent
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev641680.app776916.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent playPendingIntent = PendingIntent.getService(this, nextRequestCode, playIntent, 0);

                            // If the pending intent was obtained...
                            if (playPendingIntent != null) {

                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY and the play PendingIntent asks the service
                                // to do the same.
                                if (cacheService != null) {
                                    // Tell the cache service to download the file
                                    cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    // Tell the cache service to download the file and start it playing when done ...
                                    Intent cacheIntent = new Intent("com.mivorio.dev641680.app776916.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev641680.app776916.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev641680.app776916.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev641680.app776916.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Queues a download without playing; the same cacheable, not-live rule applies.
            case 12:
                // If there is a playlist...
                if (playlist != null) {
                    // Get the selected audio item
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // If the cache service is being managed by the activity
                            if (cacheService != null) {
                                // Insert the item into the download queue
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                // Otherwise start the download service
                                Intent cacheIntent = new Intent("com.mivorio.dev641680.app776916.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev641680.app776916.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev641680.app776916.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without one nothing happens.
            case 13:
                // If there is a playlist and cache service...
                if (playlist != null && cacheService != null) {
                    // Get the audio item selected
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Cancel the download...
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the selected track.
            case 14:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pauses only when the service plays this playlist and the selected index is its
            // current track, so pausing a non-playing row does nothing.
            case 16:
                // If we are playing and the item is the one playing...
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                    audioService.playerType = 3;
                    audioService.setUpdateUi(false);

                    // Pause it
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // If we are playing and the item is the one playing...
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                    audioService.playerType = 3;
                    audioService.setUpdateUi(false);

                    // Stop it
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Stops the selected track if it is the one playing and sets its cache value to 0 by
            // playlist key; for other tracks only the cache value is reset, and the list is
            // redrawn when anything changed.
            case 18:
                if (audioService != null && playlist != null) {

                    boolean refreshList = false;

                    // If the item is the one playing...
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                        audioService.playerType = 3;
                        audioService.setUpdateUi(false);

                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getKey(index), 0);
                        }

                        // Refresh the list to show the playing state
                        refreshList = true;
                    } else if (cacheService != null) {
                        cacheService.setItemValue(playlist.getKey(index), 0);

                        // Refresh the list to show the new state
                        refreshList = true;
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file directly through the bound service, or through a DELETE
            // intent when the service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev641680.app776916.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev641680.app776916.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // No feedback is shown for either broadcast
            if ("com.mivorio.dev641680.app776916.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev641680.app776916.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the local one, a failed
     * load triggers an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the playlist was loaded...
            if ("com.mivorio.dev641680.app776916.Radio225762.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Only update the service if it has no playlist or already plays this one
                boolean serviceHasPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Preserve shuffle and repeat modes
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands results over through a static slot rather than the broadcast
                // extras.
                Playlist newPlaylist = Radio225762_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure the current track matches the one being played
                    syncPlaylistWithService(playlist);

                    updateAdapter();

                    // The loaded list is written back with the preserved modes.
                    savePlaylist();

                    if (serviceHasPlaylist) {
                        // Update the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the controls
                    updatePlaybackUi();

                    // If the track is paused...
                    if (audioService != null && isPlayingPlaylist()) {
                        // A paused session restores the blinking time after the list swap.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            // Keep the time blinking
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev641680.app776916.Radio225762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev641680.app776916.Radio225762.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Only update the service if it has no playlist or already plays this one
                boolean serviceHasPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Preserve shuffle and repeat modes
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio225762_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure the current track matches the one being played
                    syncPlaylistWithService(playlist);

                    updateAdapter();

                    if (serviceHasPlaylist) {
                        // Update the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stop the icon movement
                stopRefreshAnimation();
            }
            // If the playlist was saved...
            else if ("com.mivorio.dev641680.app776916.Radio225762.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            // If there was an error saving, loading or expanding the playlist...
            else if ("com.mivorio.dev641680.app776916.Radio225762.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is an enum name; Enum.valueOf throws IllegalArgumentException for a
                // name the enum does not define.
                String statusName = intent.getStringExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the current track in step with the one being played
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                if (!playerPlaylist.isEqual(playlist)) {
                    if (!playerPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = playerPlaylist.getCurrentIndex();
                    // The stored index is trusted only if it still points at the item the service
                    // is playing; otherwise the lookup below searches the new list.
                    if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null) {
                            index = newPlaylist.indexOfItem(playerItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfKey(playerItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 (item not found) leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Records the request, then either asks for external storage write access (with an explanation
     * dialog when the platform says one is due) or, when already granted, sets the sound at once
     * and clears the pending values; the request code doubles as the permission request code read
     * in onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;

        // If we do not already have permission to write to external storage...
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If we should show rationale...
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pending code, which still holds the value
                                // recorded above when the user taps OK.
                                ActivityCompat.requestPermissions(Radio225762.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Otherwise go ahead and set the sound
            switch (requestCode) {
                case 1:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            // Ringtone request
            case 1:
                // If permission was granted...
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If permission was granted...
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If permission was granted...
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * Records the request and asks the user to grant the system write settings permission; OK
     * opens the settings screen for this package with request code 50, handled in
     * onActivityResult, while Cancel or dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Start the system settings activity for result
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev641680.app776916"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Before Android M the permission is granted at install time, so the check only applies on M
     * and later.
     */
    private boolean canWriteSettings() {

        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Clears the running task state, then on the handler's thread closes the progress dialog,
     * builds the dialog fields from the item and optional metadata, and opens dialog 2; example:
     * item title "A" with song title "B" gives "A", two line breaks, then "B".
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);

                    // The empty metadata is compared by reference, so only the instance returned
                    // by StreamMetadata.empty() is treated as no metadata.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero stream status counts as online; the listener, peak, maximum
                        // and bitrate lines follow, each on its own line.
                        int statusCode = metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

                        trackInfoShoutcast =
                                getString(statusCode) +
                                        lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                        lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                        lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                        lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh result starts the dialog at the top, unlike a restore, which keeps
                    // the saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                }
            });
        }
    }

    /**
     * A null uri counts as not new, so dialog 3 then shows the track with empty metadata instead
     * of starting a fetch.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels only a running task; with no task, the
                // dialog simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // If a track info task is running...
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            if (showingTrackInfo && trackInfoView != null) {
                final View view = trackInfoView;

                // An empty title shows the no-title string instead of a blank line.
                TextView textView = (TextView) view.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = view.findViewById(R.id.artist_heading);
                View lineView = view.findViewById(R.id.artist_line);

                textView = (TextView) view.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = view.findViewById(R.id.album_heading);
                lineView = view.findViewById(R.id.album_line);
                textView = (TextView) view.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = view.findViewById(R.id.year_heading);
                lineView = view.findViewById(R.id.year_line);
                textView = (TextView) view.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = view.findViewById(R.id.shoutcast_heading);
                lineView = view.findViewById(R.id.shoutcast_line);
                textView = (TextView) view.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = view.findViewById(R.id.description_heading);
                lineView = view.findViewById(R.id.description_line);
                textView = (TextView) view.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView innerView = scrollView;
                            // Posted so the scroll runs after the text is laid out; scrolling
                            // earlier could be clamped to a shorter content height. The offset is
                            // only restored when a description is present.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    innerView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {

                // Live streams use StreamInfoTask only when their uri differs from lastHtml, and
                // otherwise go straight to the dialog with empty metadata.
                if (item.type.isLiveStream()) {

                    if (isNewHtml(item.uri)) {

                        pendingItem = item;
                        Radio225762StreamInfoListener listener = new Radio225762StreamInfoListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }

                } else {
                    pendingItem = item;
                    Radio225762TrackInfoListener listener = new Radio225762TrackInfoListener(this, item);

                    // Assets are opened by path under the playlist folder; example: folder
                    // "Radio225762/radio_playlist_3" and uri "x.mp3" give
                    // "Radio225762/radio_playlist_3/x.mp3", and an empty folder uses the uri
                    // alone.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String url = item.uri;
                            String folder = playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Nothing succeeded so cancel the dialog
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio225762BasicTrackInfo(this, item));
                            }
                        }
                    } else {
                        MetadataTask task = new MetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, for example after recreation, a failure runnable is
                // posted.
                handler.post(new Radio225762TrackInfoFailed(this));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony manager is treated as having telephony; only an explicit PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Refuses with a toast when external storage is not mounted, there is no playlist, the index
     * is invalid, the item is a live stream, or a ringtone is asked for on a device without
     * telephony; otherwise SetRingtoneService receives the item, folder and type.
     */
    private void setItemAsSound(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev641680.app776916.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev641680.app776916.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev641680.app776916.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this class have names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private static boolean isStorageMounted() {
        // True only when external storage is in the mounted state, so read-only and removed states
        // also fail.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)" with only the parts that exist, appends the uri for URL
     * items, uses the uri alone when there is no title, and wraps a non-empty result in the
     * listening_to string; an empty result stays empty so callers can apply their fallback.
     */
    private String getNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null) {
            // If there is a title and it has some text...
            String songTitle = item.title;
            if (songTitle != null && songTitle.length() > 0) {

                result = songTitle;

                // Get the other properties
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Check if we should add additional properties...
                if (hasArtist || hasAlbum || hasYear) {

                    // Start with the title and open paren
                    result = songTitle + " (";

                    // If there is an artist...
                    if (hasArtist) {

                        // Add the artist name
                        result += artist;

                        // If there is also an album...
                        if (hasAlbum) {

                            // Add the album name
                            result += ", " + album;
                        }

                        // If there is also a year...
                        if (hasYear) {

                            // Add the year
                            result += ", " + year;
                        }

                    }
                    // Otherwise, if there is no artist but there is an album...
                    else if (hasAlbum) {

                        // Display the album name
                        result += album;

                        // If there is also a year...
                        if (hasYear) {

                            // Add the year
                            result += ", " + year;
                        }
                    }
                    // Otherwise, if there is no artist or album, but there is a year...
                    else if (hasYear) {

                        // Display the year
                        result += year;
                    }

                    // Add the closing paren
                    result += ")";
                }

                // If the current item should show a URL...
                if (item.isUrl()) {
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result = result + item.uri;
                }
            } else {
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // If clicked button is the play button...
            if (id == R.id.play) {

                // If the audio service is available...
                if (audioService != null) {

                    // The service is given this playlist before the play intent, so playing starts
                    // from this screen's list at its current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev641680.app776916.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev641680.app776916.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            // Otherwise, if clicked button is the pause button...
            else if (id == R.id.pause) {

                // If there is a service...
                if (audioService != null) {
                    // Start the service with a pause action
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            // Otherwise, if clicked button is the stop button...
            else if (id == R.id.stop) {
                // If there is a service...
                if (audioService != null) {
                    // Start the service with a stop action
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            // Otherwise, if the previous control was clicked...
            else if (id == R.id.prev) {

                // If the service is playing the current playlist...
                if (isPlayingPlaylist()) {
                    // Start the service with a previous action
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

                }
                // Otherwise, move the playlist's own position...
                else {
                    // If there is a playlist
                    if (playlist != null) {
                        // Move its current item back one
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Otherwise, if the next control was clicked...
            else if (id == R.id.next) {

                // If the service is playing the current playlist...
                if (isPlayingPlaylist()) {
                    // Start the service with a next action
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

                }
                // Otherwise, move the playlist's own position...
                else {
                    // If there is a playlist
                    if (playlist != null) {
                        // Manually advance its current item one
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Otherwise, if the shuffle indicator was clicked...
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows which one is now active.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            // Otherwise, if the repeat indicator was clicked...
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Starts the refresh action animation, or remembers to start it once the menu item exists
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    // Stops the refresh action animation
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgress = false;
    }

    /**
     * This method updates all the UI elements representing a playback state
     */
    private void updatePlaybackUi() {

        // Only runs when the service plays this playlist; the title is set only if not shown yet,
        // the time shows the current position or "0:00", and the progress loop starts when
        // playback is active.
        if (audioService != null && isPlayingPlaylist()) {
            // If the service is playing...
            if (audioService.hasTrack()) {

                // Show the current title if none is shown yet
                if (titleText == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                // Update the time numbers
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeText != null) {
                    timeText.postDelayed(progressRunnable, 1000L);
                }
            } else {
                // Show the start time
                setTimeText("0:00");
            }

            // Show either the play or pause button based on state
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist in the manager's static slot and sends SAVE with the file
     * name; the manager reports back with PLAYLIST_SAVED or an ERROR status.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev641680.app776916.Radio225762.PlaylistManager.action.SAVE", null, this, Radio225762_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.FILENAME", "Radio225762_playlist.json");

        Radio225762_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows play when stopped or paused and pause while playing, and treats the service as not
     * playing unless it plays this playlist; buttons are looked up lazily if not yet found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();

        // Validate the view member
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        // If the member view is valid...
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Validate the view member
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        // If the member view is valid...
        if (pauseButton != null) {

            // Make one visible and the other invisible
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and,
     * when the audio service is known, with playback state; it returns true when any record
     * changed so onPostExecute redraws the list. The activity field must be set before execute, as
     * cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Radio225762 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist playlist = activity.playlist;

            boolean result = false;

            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean servicePlaylistActive = playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the item compared against is
                    // AudioItem.empty(), and the current-track state updates further down are
                    // skipped.
                    AudioItem playerItem = servicePlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked each iteration so onStop can end the loop early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean current = item.matches(playerItem);

                            // If the cache service knows about this item...
                            if (activity.cacheService.hasItem(url)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // An item flagged as cached keeps its flag only if caching is
                                // enabled and its file exists; with caching disabled every such
                                // flag is cleared.
                                if (cacheItem.cached) {
                                    boolean exists = false;

                                    // If caching is enabled...
                                    if (cacheEnabled) {
                                        // If the item is downloaded...
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.cacheService.getItemPath(cacheItem.fileName);
                                            File cacheFile = new File(path);
                                            if (cacheFile.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }

                                    // If the cached file does not exist...
                                    if (!exists) {

                                        activity.cacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                } else {
                                    // If the state indicates that the file exists...
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = false;

                                        // If caching is enabled...
                                        if (cacheEnabled) {
                                            // If the item is downloaded...
                                            if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String path = activity.cacheService.getItemPath(cacheItem.fileName);
                                                File cacheFile = new File(path);
                                                if (cacheFile.exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }

                                        // If the cached file does not exist...
                                        if (!exists) {
                                            activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.cacheService.setItemFlag(url, true);
                                        }
                                        result = true;
                                    }
                                }

                                // Get the current state of the item
                                CacheItem.CacheState state = cacheItem.state;

                                // If queued and auto-downloading is enabled
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        // Tell the cache service to download the file
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                // Otherwise, if it is marked as playing but is not the current track...
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Rows still marked as playing or streaming that are not the
                                    // service's current track are set back to STOPPED.
                                    if (!servicePlaylistActive || !current) {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // If the currently playing track...
                            if (servicePlaylistActive && current) {
                                // The current track's record follows the service: STREAMING or
                                // PLAYING while active, PAUSED when paused; a stopped service
                                // leaves it as it was.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without an audio service only the file reconciliation runs, with no playback
                    // state changes.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            // If the cache service knows about this item...
                            if (activity.cacheService.hasItem(url)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean exists = false;

                                    // If caching is enabled...
                                    if (cacheEnabled) {

                                        // If the item is downloaded...
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.cacheService.getItemPath(cacheItem.fileName);
                                            File cacheFile = new File(path);
                                            if (cacheFile.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }

                                    // If the cached file does not exist...
                                    if (!exists) {
                                        activity.cacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                } else {
                                    // If the state indicates that the file exists...
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = false;

                                        // If caching is enabled...
                                        if (cacheEnabled) {

                                            // If the item is downloaded...
                                            if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String path = activity.cacheService.getItemPath(cacheItem.fileName);
                                                File cacheFile = new File(path);
                                                if (cacheFile.exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }

                                        // If the cached file does not exist...
                                        if (!exists) {
                                            activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        } else {
                                            activity.cacheService.setItemFlag(url, true);
                                        }
                                        result = true;
                                    }
                                }
                            }

                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // If we were not canceled and the list contains something that changed...
            if (!isCancelled() && result && activity.recyclerView != null) {

                // Notify the adapter that it needs to refresh
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores null or empty text and reuses the single Toast, replacing its text before showing
     * it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {

                // Set the text and show the toast
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks up the time view on first use; when the layout has no such view the text is dropped.
     */
    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }

        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * Stores the text in statusText before touching the view, so it is saved and restored even
     * when the title view is not found.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }

        if (titleText != null) {
            titleText.setText(text);
        }
    }

    // The audio connection
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service read through its
            // serviceReference; a null result leaves the later blocks skipped.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // A session already paused on this playlist starts the time blinking at once.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // Keep the time blinking
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {

                // Always check if the playlist and/or current track changed
                Playlist playerPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives this screen's list; a
                // service already holding the same list makes this screen adopt the service's
                // instance so both share one current index and state.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setUpdateUi(false);
                } else if (playlist.isSameAs(playerPlaylist)) {
                    playlist = playerPlaylist;
                    audioService.playerType = 3;
                    audioService.setUpdateUi(false);

                    // Tell the list to show the current item as playing
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }

                // If called with a specific index to play...
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // The audio cache connection
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio225762_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Radio225762.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService is not cleared here, so later calls still reach the last instance.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    // Our broadcast receiver for audio events
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                // On prepare, show the track title in the info bar
                if ("com.mivorio.dev641680.app776916.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.STATE");
                    // Enum.valueOf throws if the state extra is missing or not a defined state
                    // name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {

                        // Preparing shows the new title, switches to the pause button, stops
                        // blinking and resets the seek bar and time.
                        case Preparing:

                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinker != null && timeText != null) {
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        // Stopped finds the seek bar if needed, resets position and time, shows
                        // play, stops blinking and blanks any title other than the "no track"
                        // text.
                        case Stopped:

                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            // Restore the timer and hide the pause button
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && timeText != null) {
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }

                            // If the track title shows something other than "no track", clear it
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }

                            break;

                        case Playing:
                            // Playing restarts the progress loop through updatePlaybackUi and
                            // stops the blink with the time visible.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeText != null) {
                                blinker.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused starts the time blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows so the playing indicator follows the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev641680.app776916.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0, which shows "0:00".
                        int position = intent.getIntExtra("com.mivorio.dev641680.app776916.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev641680.app776916.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev641680.app776916.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.NOW_PLAYING_TEXT");

                    // If no name was supplied...
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    // Otherwise, if the service is stopped and a title is still shown...
                    else if (audioService != null) {
                        AudioService.PlaybackState serviceState = audioService.getPlaybackState();
                        if (serviceState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }

                    setTitleText(text);
                } else if ("com.mivorio.dev641680.app776916.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev641680.app776916.broadcast.ERROR".equals(action)) {
                    // The service's error message replaces the title; a broadcast without a
                    // message leaves it.
                    String text = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTitleText(text);
                    }
                }
            }
        }
    }

    /**
     * onReceive takes no action for any broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {}
}
