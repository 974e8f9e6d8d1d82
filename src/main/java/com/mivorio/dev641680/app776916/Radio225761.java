/*
 * Runs a radio station list screen that keeps its playlist in step with a bound playback service,
 * a bound audio cache service and a playlist manager service, all talking back through local
 * broadcasts. onCreate either builds the playlist from resource arrays or asks the manager to LOAD
 * a saved JSON file. Results come back to PlaylistManagerReceiver, which swaps in the playlist,
 * merges the service's current track and refreshes the adapter. onStart binds both services and
 * registers three receivers, and onStop saves, cancels the cache sync, unbinds and unregisters.
 * Playback commands go out as startService intents, state returns through AudioServiceReceiver,
 * and ringtone, share and track-info actions run from the context menu.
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
 * Acts as its own click listener, and as the adapter's track-selected and context-menu listener,
 * so taps on rows and controls all dispatch to methods in this class.
 */
public class Radio225761 extends MivorioActivity 
        implements View.OnClickListener, PlaylistAdapter.TrackSelectedListener, PlaylistAdapter.ContextMenuListener {
    
    /**
     * -1 means not yet resolved; onCreate fills it from StationNames.getStyle, and it picks the
     * station name used as fallback share text.
     */
    int listStyle = -1;
    
    private static boolean isFirstLaunch = true;
    
    /**
     * One checker instance shared by every instance of this activity, consulted by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Set from the binder in audioConnection.onServiceConnected and cleared in onDestroy; most
     * playback paths do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * True only between a successful connection and onStop or a disconnect; onServiceDisconnected
     * clears this flag but leaves audioService set.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is issued, so a second onStart before the connection arrives does
     * not bind twice; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindPending = false;

    /**
     * Obtained in cacheConnection; when null, cache actions fall back to sending intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * The playlist shown in the list; it is replaced on load or expand broadcasts, and by the
     * service's own object when both refer to the same list.
     */
    private Playlist playlist;

    /**
     * Ringtone action awaiting a permission: 1 ringtone, 2 notification sound, 3 alarm sound, -1
     * for none; it also serves as the permission request code.
     */
    private int pendingAction = -1;
    /**
     * Track index that goes with pendingAction; both are reset to -1 together on every finish,
     * refusal or cancel.
     */
    private int pendingIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;

    /**
     * ARGB defaults that hold until applyThemeColors replaces them from the toolbar theme or
     * swatch.
     */
    private int accentColor = 0xdfffffff;
    private int derivedColor = 0xdfffffff;
    /**
     * Background applied to the music controls once a toolbar swatch arrives.
     */
    private int swatchColor;

    /**
     * These flags gate which context menu entries and share action appear; they start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareActionAllowed = false;

    // UI
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track info dialog (id 2) is up; saved across recreation, and also forces the
     * playlist load to ignore any cached file age.
     */
    boolean showingTrackInfo;
    
    /**
     * Whether the playlist must be loaded or expanded by the manager service rather than built
     * locally; decided by Playlist.isExpandable over the track resource arrays.
     */
    private boolean playlistExpandable;

    /**
     * Views are found lazily and some are nulled in onStop, so every use either null-checks or
     * looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    /**
     * Refresh menu item kept only when needRefreshAction is set; startRefreshSpin animates it.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Records a spin request that arrived before the menu existed, so onCreateOptionsMenu can
     * start it once refreshItem is found.
     */
    private boolean startProgressWhenReady;

    /**
     * Last title passed to setTrackTitle; saved in the bundle and compared against the no_track
     * text when playback stops.
     */
    private String statusText;

    /**
     * Cleared by clearPendingInfoTask and when the cache service disconnects.
     */
    private CacheListener pendingInfoTask;

    @Override
    protected boolean isParentReachable() {
        // Delegates the parent-screen check to the shared checker with the key "material".
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
        
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio225761_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Overridden with an empty body, so the superclass handling of this hint does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Lowercasing "Radio" and appending the suffix yields "radio_event".
     */
    private static String getRadioEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Started when the cache service connects and cancelled in onStop so it stops touching the
     * activity.
     */
    private CacheSyncTask cacheTask;
    
    /**
     * Each receiver is null while unregistered; onStart creates and registers one only when its
     * field is null, which avoids registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private View trackInfoView;

    /**
     * Local broadcasts stay within this app's process; all three receivers register here.
     */
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;

    /**
     * True when there is no saved state and the intent did not come from a notification; it
     * triggers playing track 0 once, then is cleared.
     */
    private boolean firstLaunch;
    /**
     * Set true when the instance is retained across a configuration change and false again on each
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Display rotation captured in onCreate; -1 until then or if no display is available.
     */
    private int displayRotation = -1;

    /**
     * A swatch of -1 means none was found, so the controls keep their background; the foreground
     * colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int foregroundColor) {
        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(swatchColor);
        }

        // Passing the toolbar's foreground colour through keeps the control tints readable against
        // the new background.
        applyThemeColors(foregroundColor);
    }

    // Apply correct colors based on foreground color of toolbar
    private void applyThemeColors(int color) {
        // A colour of -1 means "use the toolbar theme's foreground"; if the theme attribute
        // resolves to 0, accentColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            
            if (toolbarTheme != 0)
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else {
            accentColor = color;
        }

        // derivedColor starts equal to the accent and is replaced by the theme's secondary colour
        // only when a toolbar theme exists.
        derivedColor = accentColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            derivedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);

        // SRC_IN keeps each icon's shape but replaces its colour with the accent; missing views
        // are skipped, since the controls layout may not include them all.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(accentColor);

        TextView currentPositionText = (TextView)findViewById(R.id.time_current);
        if (currentPositionText != null)
            currentPositionText.setTextColor(accentColor);

        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null)
            stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void setContentView() {
        // The screen's layout, which holds the list, the control stub, the ad container and the
        // time and title views used later.
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first because it calls setContentView, and every findViewById below
        // depends on that layout.
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio225761_activity_title);

        // Create the player controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // Swaps the stub for the radio controls layout; if inflation yields nothing the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id declared by its own layout root instead of
            // taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();

            if (view == null)
               stub.setVisibility(View.GONE);
        }
        
        // Buttons are found once and wired to this activity; onClick tells them apart by view id.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Set up list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip a full re-layout when only item contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance, since -1 marks it unset.
        if (listStyle == -1)
            listStyle = StationNames.getStyle(this);

        // See if there was a saved instance
        boolean wasShowingTrackInfo = false;
        // Keys read here must match those written in onSaveInstanceState, including the literal
        // "LastBad7Html".
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info request in progress at save time counts as showing track info, so the
            // playlist load below uses a maximum age of 0.
            if (pendingItem != null)
                wasShowingTrackInfo = true;
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored title right away instead of waiting for the service to report it.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When started from a notification, firstLaunch stays false, so opening the screen does
        // not restart playback.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: fresh launch with no bundle and no notification flag gives true; a rotation,
        // which has a bundle, gives false.
        firstLaunch = savedInstanceState == null && !fromNotification;

        // Only when the manager is idle does this screen start a load or build the list; otherwise
        // it waits for the manager's broadcasts.
        if (!Radio225761_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio225761_track_types,
                    R.array.Radio225761_track_files);
            
            if (playlistExpandable) {
                // Load the playlist - populated in the manager's completion broadcast
                needRefreshAction = true;

                // Max age is 0 when track info was or is being shown, otherwise
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms), passed to the manager as the saved
                // file's allowed age.
                long maxAgeMs = (showingTrackInfo || wasShowingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);

                // The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
                // the receiver fall back to expanding the remote playlist.
                Intent loadIntent = new Intent("com.mivorio.dev641680.app776916.Radio225761.PlaylistManager.action.LOAD",
                        (Uri) null, this, Radio225761_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.FILENAME",
                        "Radio225761_playlist.json");
                // The file name here matches the one used when saving, so a later LOAD finds what
                // SAVE wrote.
                loadIntent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
                startService(loadIntent);
            }
            else {
                // Not expandable, so build playlist locally
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Folder prefix used for asset tracks; onPrepareDialog and setAsRingtone read it
                // back from playlist.folder.
                builder.folder = "Radio225761/radio_playlist_1";

                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Radio225761_track_files,
                        R.array.Radio225761_track_titles,
                        R.array.Radio225761_track_descriptions,
                        R.array.Radio225761_track_types);

                // addTracks returns the builder that carries the play modes; shuffle follows
                // getShuffleMode, which falls back to SEQUENTIAL when nothing is loaded.
                tracksBuilder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the class's full name, and it is sent as PLAYLIST_ID in the
                // download-and-play intent.
                tracksBuilder.id = getClass().getName();

                playlist = tracksBuilder.build();
                // The audio service is usually not connected yet, so any auto-play is left to
                // onServiceConnected.
                refreshPlaylistView();
            }
        }
        else {
            // Manager is already busy with the playlist, show spinner if expanding
            if (savedInstanceState == null) {
                // Only a fresh start recomputes this; after recreation the restored value is kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio225761_track_types,
                        R.array.Radio225761_track_files);

                // The refresh item appears only for expandable playlists.
                needRefreshAction = playlistExpandable;
            }
            
            // Spins only while expanding; a plain load in progress leaves the menu still.
            if (Radio225761_PlaylistManager.isExpanding(this))
                startRefreshSpin();
        }
        
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay may return null, in which case displayRotation stays -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies theme-derived tints now; onToolbarSwatchReady may replace them once a swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start so a preference change made elsewhere takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // If not already bound, bind
        if (!serviceBound && !bindPending) {
            // Set before bindService so a repeated onStart before the connection arrives cannot
            // bind a second time.
            bindPending = true;
            Intent serviceIntent = new Intent("com.mivorio.dev641680.app776916.audio.action.START", (Uri)null, this,
                    AudioService.class);
            // The player type code 3 is also set directly on the service elsewhere in this class.
            serviceIntent.putExtra("com.mivorio.dev641680.app776916.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind the audio cache service, so a download outlives the screen; CacheSyncTask runs once it is connected
        startService(new Intent(AudioCacheService.ACTION_START, (Uri)null, this, AudioCacheService.class));
        // Bound on every start; onStop unbinds cacheConnection on every stop, so the two calls
        // always pair up.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register for status updates from the audio service
        if (audioReceiver == null) {
            // Every action the audio service broadcasts is listened to here; AudioServiceReceiver
            // ignores them unless this playlist is the one playing.
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app776916.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev641680.app776916.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev641680.app776916.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev641680.app776916.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev641680.app776916.broadcast.ERROR");
            // With a category in the filter, only intents carrying DEFAULT or no category match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Registered with the local manager, so only senders in this process reach it.
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        
        // Ringtone results come from SetRingtoneService after setAsRingtone starts it.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app776916.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev641680.app776916.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register for status updates from the playlist manager
        if (playlistReceiver == null) {
            // Covers load, save, expand and error results for this screen's playlist manager.
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app776916.Radio225761.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641680.app776916.Radio225761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641680.app776916.Radio225761.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641680.app776916.Radio225761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641680.app776916.Radio225761.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // In case service was bound before all listeners were in place
        syncPlayerState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Resets the ad loader only for expandable playlists when the activity comes back from
        // stopped.
        if (playlistExpandable)
            AdLoader.reset();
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
        // The superclass runs first; the list scroll position and playback index are then saved.
        super.onPause();

        // Written on every pause so restoreListPosition can return the list to the same row later.
        saveListPosition();
        // Cleared here so it is true only when a configuration-change retain happened after the
        // last pause.
        retainingInstance = false;
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        // The order below keeps the save running while state is intact, stops the background sync
        // before the cache connection goes, and removes receivers last.
        super.onStop();

        // Save the playlist, but only if the manager is not currently saving or expanding
        if (playlistExpandable && !Radio225761_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Stop updating cache status
        if (cacheTask != null) {
            // Cancelling with interrupt lets the loop's isCancelled check end the pass early;
            // onPostExecute then skips the redraw.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind before receivers go away
        if (serviceBound || bindPending) {
            // Unbinding while only bindPending is set covers a bind that has not connected yet;
            // clearing both flags lets the next onStart bind again.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        // The cache connection is bound on every onStart, so it is unbound unconditionally here.
        unbindService(cacheConnection);
        cacheBound = false;

        // Nulling each receiver after unregistering lets onStart create and register a fresh one.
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

        // These views are looked up again on next use; a null titleView also lets syncPlayerState
        // replace the title.
        titleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears any pending spin request.
        stopRefreshSpin();
    }

    @Override
    public void onDestroy() {
        // Cancelling the track info task stops it from calling back into a destroyed activity.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Drops the pending track so no info dialog is prepared for it after destruction.
        pendingItem = null;

        // Clears the service reference; its binding was already released in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Mark that we are retaining the instance
        retainingInstance = true;

        // The flag is set before the superclass builds the retained object.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here must match those read back in onCreate.
        super.onSaveInstanceState(outState);

        // Saved only when a track info load is in progress; onCreate then treats track info as
        // showing.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is up and its view exists;
        // otherwise the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // These strings let the info dialog be refilled after recreation without fetching the data
        // again.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Menu-related flags persist so a spin requested before recreation restarts once the new
        // menu is built.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Expand a remote playlist, and save it afterwards
    private void expandRemotePlaylist() {
                // Updates will arrive via broadcasts
                Intent expandIntent = new Intent("com.mivorio.dev641680.app776916.Radio225761.PlaylistManager.action.EXPAND",
                        (Uri) null, getApplicationContext(), Radio225761_PlaylistManager.class);

                // Create the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // An empty playlist with this screen's folder, modes and id; the manager fills in
                // its tracks from the resource arrays below.
                builder.folder = "Radio225761/radio_playlist_1";
                builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();

                // The intent carries only resource ids, so the empty playlist is handed over
                // through the manager's static current playlist before the service starts.
                Radio225761_PlaylistManager.setCurrentPlaylist(builder.build());

                // Now add the remote track info
                expandIntent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio225761_track_files);
                // Titles, descriptions and types are passed as resource ids alongside the file
                // list, so the manager reads all four arrays.
                expandIntent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio225761_track_titles);
                expandIntent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio225761_track_descriptions);
                expandIntent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio225761_track_types);

                // And add save
                expandIntent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.FILENAME",
                        "Radio225761_playlist.json");
                // Saving after expanding writes the same file name that the LOAD in onCreate
                // reads.
                expandIntent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

                // The result returns as PLAYLIST_EXPANDED or an ERROR broadcast with
                // ERROR_EXPANDING.
                startService(expandIntent);

                // If the menu is not built yet, the spin is deferred through
                // startProgressWhenReady.
                startRefreshSpin();
    }
    
    // Tell the adapter about the new playlist and update UI
    private void refreshPlaylistView() {
        // Called before setContentView has found the list would have nothing to fill, so it
        // returns early.
        if (recyclerView == null)
            return;

        // The adapter is created once and later given new playlists, which keeps the RecyclerView
        // bound to one adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio225761));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls to the saved row each time the list is refreshed.
        restoreListPosition();

        // Auto-play needs both a playlist and a connected service; without them it waits for
        // onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        // An auto-play index from the intent wins over first-launch play; it is cleared after one
        // use whether or not it played.
        if (autoPlayIndex >= 0) {
            boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
            // Plays only if the service is stopped, or paused on a different playlist; for
            // example, if it is paused on this same playlist, nothing restarts.
            if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                playTrackAt(autoPlayIndex);
            }

            autoPlayIndex = -1;
        }
        else if (firstLaunch) {
            boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                playTrackAt(0);
            }
        }
        else {
            // Returns here without clearing firstLaunch, so a later refresh can still auto-play.
            return;
        }

        // Cleared after either branch so auto-play happens at most once per launch.
        firstLaunch = false;
    }

    @Override
    public final void onTrackSelected(int index) {
        // A negative index from the adapter means no row, so nothing is played.
        if (index < 0)
            return;

        playTrackAt(index);
        
        getRadioEventName();
        getActivityTitleForAnalytics();
    }
    
    private void playTrackAt(int index) {
        // The playlist's index moves even when the service is absent, so the list can mark the
        // chosen row.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item comes from the adapter rather than the playlist; a null item stops here before
        // the service is touched.
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(index);
        if (item == null)
            return;

        if (audioService != null) {
            // Make sure player has a copy of the current playlist
            audioService.setPlaylist(playlist);
            // The service is given this screen's playlist, player type 3 and UI updates off before
            // the play request, so it prepares the right track.
            audioService.playerType = 3;
            audioService.setUpdateUi(false);
            
            // Send service the play index to start preparing the track
            Intent startPlayIntent = new Intent(audioService.getPlayAction(), (Uri)null, this, audioService.getClass());
            // The service receives the index as TRACK_INDEX and starts preparing that track.
            startPlayIntent.putExtra("com.mivorio.dev641680.app776916.extra.TRACK_INDEX", index);
            startService(startPlayIntent);

            // Clearing the cached title view lets syncPlayerState write the service's now-playing
            // text.
            titleView = null;

            // If not already bound, bind
            if (!serviceBound) {
                // If not yet bound, the same play intent is used to bind; otherwise the UI is
                // synced straight away.
                bindPending = true;
                bindService(startPlayIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                syncPlayerState();
            }
        }
    }

    private SharedPreferences getAudioPrefs() {
        // Private preferences file shared by the repeat and shuffle settings below.
        return getSharedPreferences("com.mivorio.dev641680.app776916.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Applies the mode to the service and to this playlist, then stores its enum name under
     * REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(newMode);

        if (playlist != null)
            playlist.repeatMode = newMode;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast; the repeat button passes a message.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service's active playlist may be a different object from this screen's, so the mode is
     * set on both.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null)
            playlist.shuffleMode = newMode;

        // Update the service's active playlist too
        Playlist activePlaylist = null;
        if (audioService != null)
            activePlaylist = audioService.getPlaylist();
        if (activePlaylist != null)
            activePlaylist.shuffleMode = newMode;

        // The enum name is stored under PLAYLIST_MODE with a synchronous commit.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Resolves shuffle mode in order: this playlist, then the service, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }
    
    // Restores the saved scroll position of the list
    private void restoreListPosition() {
        // Defaults to row 0 when nothing has been saved.
        int position = 0;

        // getPreferences gives a file private to this activity, shared with saveListPosition.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            position = prefs.getInt("listIndex", 0);
            
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        // Nothing is saved until onCreate has created the layout manager.
        if (layoutManager == null) {
            return;
        }

        int position = 0;

        // Uses the first fully visible row; NO_POSITION, for example an empty list, stores 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index != RecyclerView.NO_POSITION)
            position = index;

        // getPreferences is for the activity itself
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                
                if (playlist != null) {
                    // Along with the row, the playlist's player state name and current track index
                    // are stored.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Built from a fixed menu resource, then pruned according to the flags below.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        // The share item is shown as an action with an icon when allowed and removed otherwise.
        if (shareActionAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept only for expandable playlists; a spin requested earlier starts
        // now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // If pending request to spin, start it since we finally have the action
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        }
        else {
            // refreshItem is nulled with the item removed, so startRefreshSpin only records a
            // request.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled items fall through to the superclass.
        boolean handled = false;

        switch (item.getItemId()) {
        // This screen has no current-track jump; the item only shows a message.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Saves the scroll position before the list is replaced by the expanded playlist.
        case R.id.refresh:
            saveListPosition();
            expandRemotePlaylist();

            getRadioEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_off:
            // Repeat items count as handled only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        // The shuffle items leave handled false, so the superclass also receives the item.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        // A stop request goes to the service as a STOP intent when it is connected; the item is
        // marked handled either way.
        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(),
                        (Uri)null, this, audioService.getClass()));
            handled = true;
            break;
        case R.id.share: {
            // Empty text means nothing better was found, and the fallback at the end fills in the
            // station name.
            String text = "";
            
            // The service's now-playing text is used unless it is empty or equals the no_track
            // placeholder.
            if (audioService != null && audioService.hasTrack()) {
                String description = audioService.getNowPlayingText();
                if (description != null && description.length() > 0 && !description.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, description);
                }

                // For URL items the item's uri is appended after a space, giving text such as the
                // formatted listening_to line followed by the stream address.
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            }
            else if (playlist != null) {
                // Without a service track, the playlist's current item is described instead; index
                // -1 means none is selected.
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
            }

            // Fallback when nothing else produced text: listening_to formatted with the station
            // name for listStyle.
            if (text.length() == 0) {
                text = getString(R.string.listening_to, StationNames.getName(this, listStyle));
            }

            // Plain-text send lets the user choose any app that accepts shared text.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            
            handled = true;
            break;
        }
        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }
    
    // Check if currently loaded playlist is the one the service is playing
    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service's playlist is the same as this one per
        // isSameAs.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }
    
    @Override
    public final void buildTrackMenu(ContextMenu menu, int position) {
        // An invalid position or missing playlist leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        // The row position is used as each item's id, so onContextItemSelected reads the index
        // back from getItemId.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Track info, group 6, is offered only when the item exists.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a phone radio; the notification and alarm entries do
        // not.
        if (ringtoneAllowed && hasCellularPhone())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
        
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index; -1 means the item was not built by buildTrackMenu.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action; groups 1 to 3 first ensure write-settings access, then
        // storage permission.
        switch (item.getGroupId()) {
        case 1: // Set ringtone
            if (ringtoneAllowed) {
                // With write access already granted, the flow goes straight to the storage check;
                // otherwise the user is asked to grant it in system settings.
                if (canWriteSettings()) {
                    requestStorageForSet(1, index);
                }
                else {
                    requestWriteSettingsForSet(1, index);
                }
            }
            break;
        case 2: // Set notification sound
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestStorageForSet(2, index);
                }
                else {
                    requestWriteSettingsForSet(2, index);
                }
            }
            break;
        case 3: // Set alarm sound
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestStorageForSet(3, index);
                }
                else {
                    requestWriteSettingsForSet(3, index);
                }
            }
            break;
        case 4: // Share item
            if (shareAllowed) {
                // sendIntent stays null whenever an error toast is shown, so no share screen
                // opens.
                Intent sendIntent = null;
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                else {
                    // getItem on a missing index returns null here, which shows an error instead
                    // of sharing.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem == null) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Empty listening text falls back to the station name, as the share menu
                        // item does.
                        String text = buildListeningText(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, StationNames.getName(this, listStyle));
                        }

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                }

                if (sendIntent != null)
                    startActivity(sendIntent);
            }
            break;
        case 6: // Show track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    // The item is stored before showDialog(3); onPrepareDialog picks it up and
                    // starts the load.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        case 11: // Download and play
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                // Download-and-play applies only to cacheable items that are not live streams.
                if (audioItem != null && audioItem.isCacheable()) {
                    if (!audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // different downloads do not overwrite one another's pending play intents.
                        int requestCode = RequestCodes.next();
                        
                        String description = audioItem.title;
                        
                        // The play intent bundles the track index, player type 3, playlist id and
                        // manager prefix so the service can play once the file is cached.
                        Intent playIntent = new Intent("com.mivorio.dev641680.app776916.audio.action.PLAY",
                                (Uri) null, this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev641680.app776916.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev641680.app776916.extra.PLAYER_TYPE", 3);

                        // The playlist null check repeats the one above and is always true here.
                        if (playlist != null)
                            playIntent.putExtra("com.mivorio.dev641680.app776916.extra.PLAYLIST_ID", playlist.id);
                        
                        playIntent.putExtra("com.mivorio.dev641680.app776916.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio225761_PlaylistManager.getActionPrefix());
                        
                        // Optional title for the notification
                        if (description != null && !description.isEmpty())
                            playIntent.putExtra("com.mivorio.dev641680.app776916.extra.TITLE", description);

                        // Intent to reload the playlist
                        Intent loadIntent = Radio225761_PlaylistManager.createLoadIntent(this, "Radio225761_playlist.json");
                        // A pending LOAD intent is included so the playlist can be reloaded from
                        // the saved JSON file when playback starts later.
                        playIntent.putExtra("com.mivorio.dev641680.app776916.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Flag 0 means an existing matching PendingIntent is reused as it is.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // Pass this pending intent to start playback once the item is cached
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY and the pending play intent goes to the
                            // service.
                            if (cacheService != null)
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev641680.app776916.AudioCache.action.DOWNLOAD",
                                        (Uri) null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.mivorio.dev641680.app776916.extra.FROM_URI", audioItem.uri);

                                cacheIntent.putExtra("com.mivorio.dev641680.app776916.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev641680.app776916.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);

                                startService(cacheIntent);
                            }

                            getRadioEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
        // Queues a download without playing it; live streams and non-cacheable items are skipped.
        case 12: // Download track
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isCacheable()) {
                    if (!audioItem.type.isLiveStream()) {
                        // Falls back to a DOWNLOAD intent with AUTOPLAY false when the cache
                        // service is not bound.
                        if (cacheService != null)
                            cacheService.queueDownload(audioItem.uri);
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev641680.app776916.AudioCache.action.DOWNLOAD",
                                    (Uri) null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.mivorio.dev641680.app776916.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev641680.app776916.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        }
                    }
                }
            }
            break;
        case 13:
            // Cancelling works only through a bound cache service; there is no intent fallback.
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 14:
            // Groups 14 and 15 both play the selected row through playTrackAt.
            playTrackAt(index);
            getRadioEventName();
            getActivityTitleForAnalytics();
            break;
        case 15:
            playTrackAt(index);
            
            getRadioEventName();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            if (audioService != null && playlist != null) {
                // Both conditions are needed: same playlist and this row as its current index.
                if (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setUpdateUi(false);
                    startService(new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass()));
                }
            }
            break;
        case 17:
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setUpdateUi(false);
                    startService(new Intent(audioService.getStopAction(), (Uri)null,
                            this, audioService.getClass()));
                }
            }
            break;
        case 18:
            if (audioService != null && playlist != null) {
                // Stops the row if it is playing, then resets its cache value to 0; the list
                // redraws only when something changed.
                boolean needToRefresh = false;
                boolean playingNow = (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index));

                if (playingNow) {
                    audioService.playerType = 3;
                    audioService.setUpdateUi(false);
                    // Stops playback directly through the bound service rather than with a STOP
                    // intent.
                    audioService.stopPlayback();
                    
                    // The cache entry is keyed by playlist.getKey(index), not by the item's uri.
                    if (cacheService != null)
                        cacheService.setItemValue(playlist.getKey(index), 0);
                    
                    needToRefresh = true;
                }
                else if (cacheService != null) {
                    cacheService.setItemValue(playlist.getKey(index), 0);
                    
                    needToRefresh = true;
                }
                
                // A full redraw is needed because the row's cache state affects how it is shown.
                if (needToRefresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        case 19: // Remove track from cache
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    // Deletes the cached file directly when bound, or sends a DELETE intent
                    // otherwise.
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                    }
                    else {
                        Intent cacheIntent = new Intent("com.mivorio.dev641680.app776916.AudioCache.action.DELETE",
                                (Uri)null, getApplicationContext(), AudioCacheService.class);

                        cacheIntent.putExtra("com.mivorio.dev641680.app776916.extra.FROM_URI", audioItem.uri);

                        startService(cacheIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        // Every listed group returns true, even when a permission flag stopped it from acting.
        return true;
    }

    private void requestStorageForSet(final int action, final int index) {
        // Stored first because the permission answer arrives later, in a dialog callback or in
        // onRequestPermissionsResult.
        pendingAction = action;
        pendingIndex = index;

        // Only WRITE_EXTERNAL_STORAGE is checked; when it is granted, the ringtone is set at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due, the user confirms first; OK then requests the
                // permission with the pending action as request code.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pendingAction field, which holds the value
                                        // stored above unless another request replaced it
                                        // meanwhile.
                                        ActivityCompat.requestPermissions(Radio225761.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingAction);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: // Same as negative button
                                        // Negative, or any other button, abandons the request.
                                        pendingAction = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button also abandons the
                                // request.
                                pendingAction = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
        }
        else {
            // Permission has already been granted
            switch (action) {
                // Actions 1 to 3 map to the ringtone, notification and alarm types; other values
                // do nothing.
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Pending state is cleared once the action has been started.
            pendingAction = -1;
            pendingIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the pending actions, so each result maps back to its ringtone
        // type.
        switch (requestCode) {
            // Cancelled requests return empty arrays, which count as denial here.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Other request codes belong to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, granted or not.
        pendingAction = -1;
        pendingIndex = -1;
    }

    private void requestWriteSettingsForSet(final int action, final int index) {
        // Kept so onActivityResult can resume the same action once write access is granted.
        pendingAction = action;
        pendingIndex = index;
        
        // Identifies this package in the settings URI below.
        final String package_name = "com.mivorio.dev641680.app776916";
        
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user grants this package
                        // write-settings access.
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:" + package_name));
                        // Request code 50 is what onActivityResult checks to resume the pending
                        // action.
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: // Same as negative button
                        pendingAction = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingAction = -1;
                    pendingIndex = -1;
                }
            }
        );
    }
    
    private boolean canWriteSettings() {
        // Before Android M this access needs no runtime grant, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        
        return true;
    }

    private void onTrackInfoReady(final AudioItem item, final StreamMetadata metadata) {
        // Clears the task and pending item before posting, so a late cancel of the progress dialog
        // finds nothing to cancel.
        loadTask = null;
        pendingItem = null;

        if (handler == null)
            return;

        // The work is posted to the handler so the dialogs are touched on the UI thread even when
        // this is called from a task callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // removeDialog discards the progress dialog so it is rebuilt fresh the next time
                // it is shown.
                removeDialog(3);

                // Fills the trackInfo fields from the metadata; onPrepareDialog for dialog 2 then
                // copies them into the view.
                fillStreamTrackInfo(Radio225761.this, item, metadata);

                // New info starts at the top of the scroll view.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // Shows the info dialog; onPrepareDialog fills it from the trackInfo fields.
                showDialog(2);
            }
        });
    }
    
    private AudioItem pendingItem;

    private boolean isNewStatus(String result) {
        // Null counts as not new, so no fetch is started for it.
        if (result == null)
            return false;

        // Any value other than lastBadHtml is new; for example, a uri equal to lastBadHtml skips
        // the fetch and shows empty metadata.
        if (!result.equals(lastBadHtml))
            return true;
        else
            return false;
    }

    /**
     * The track info task in progress; cancelled by the progress dialog's cancel and in onDestroy.
     */
    private InfoTask loadTask;

    /**
     * Volatile because it can be read and written from different threads; it persists through the
     * bundle under "LastBad7Html".
     */
    volatile String lastBadHtml;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        // Dialog 2 shows track info and dialog 3 shows progress; onCreateDialog builds each once
        // until removeDialog discards it.
        switch (id) {
            case 2:
                final LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views
                // and scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                final Radio225761 activity = this;

                result = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both the OK button and cancel clear the flag so the dialog is
                                // not restored after recreation.
                                activity.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Indeterminate because info tasks report no progress.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running task and discards this dialog; with no task running
                // it does nothing.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                result = dialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a dialog is shown, so dialog 3 starts a fresh load on every show.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3:
                // With no pending item, a failure runnable is posted instead of loading anything.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams query the stream's status page; files read tags from an asset
                    // or from their uri.
                    if (item.type.isLiveStream()) {
                        // A stream whose uri matches lastBadHtml gets empty metadata immediately
                        // instead of a new query.
                        if (isNewStatus(item.uri)) {
                            pendingItem = item;
                            // The listener carries the item so the result can be tied back to it.
                            Radio225761StreamInfoListener streamListener = new Radio225761StreamInfoListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            loadTask = streamTask;
                            // The uri is passed as the single task parameter.
                            streamTask.execute(new String[]{item.uri});
                        }
                        else {
                            // Empty metadata makes fillStreamTrackInfo show only the item's title
                            // and description.
                            onTrackInfoReady(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        // Reassigning the same item keeps pendingItem set while the task runs.
                        pendingItem = item;

                        Radio225761TrackInfoListener fileListener = new Radio225761TrackInfoListener(this, item);
                        // Asset tracks are opened through the asset manager under the playlist's
                        // folder.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                            loadTask = assetTask;
                            try {
                                // For example, folder "Radio225761/radio_playlist_1" and uri
                                // "a.mp3" open "Radio225761/radio_playlist_1/a.mp3".
                                String filename = item.uri;
                                String prefix = playlist.folder;

                                // A null or empty folder leaves the uri as the asset path.
                                if (prefix != null && !"".equals(prefix))
                                    filename = prefix + "/" + filename;

                                // openFd throws IOException when the asset is missing or cannot be
                                // opened, which leads to the catch below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // On failure the task and pending item are cleared, and basic info
                                // built from the item is posted instead.
                                loadTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Radio225761BasicTrackInfo(this, item));
                                }
                            }
                        }
                        else {
                            // Non-asset files have their metadata read from the uri by
                            // MetadataTask.
                            MetadataTask metadataTask = new MetadataTask(fileListener);
                            loadTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // Posting the failure runnable keeps UI changes out of dialog preparation.
                    if (handler != null) {
                        handler.post(new Radio225761TrackInfoFailed(this));
                    }
                }
                break;
            case 2:
                // Fills only while the flag is set and the view exists; otherwise the dialog shows
                // whatever it held before.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        }
                        else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each field's heading, divider and text are shown only when the value is
                    // non-empty; the artist, album, year, stream status and description sections
                    // all follow this pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artist != null)
                            artist.setVisibility(View.GONE);
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (album != null)
                            album.setVisibility(View.GONE);
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (year != null)
                            year.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcast != null)
                            shoutcast.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll position is restored only when there is a description.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, when the content height
                                // is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }
    
    /**
     * Saved scroll offset of the info dialog; reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    
    /**
     * Contents of the info dialog, saved in the bundle so the dialog can be refilled after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen; on return access is checked again, since its
        // result code does not report the grant.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Resumes the stored action only if both pending values survived.
                if (pendingAction != -1 && pendingIndex != -1) {
                    requestStorageForSet(pendingAction, pendingIndex);
                }
            }
            else {
                // Access still missing abandons the pending action.
                pendingAction = -1;
                pendingIndex = -1;
            }
        }

        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private boolean hasCellularPhone() {
        // A missing telephony manager is treated as having a phone.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null)
            return true;
        // Any phone type other than PHONE_TYPE_NONE counts as cellular.
        if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        else
            return false;
    }

    private void setAsRingtone(int index, int type) {
        // External storage must be mounted; otherwise a toast names the requested type, for
        // example the ringtone text.
        if (!isExternalStorageMounted()) {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            // Invalid indexes leave item null and show the "could not get selected item" error.
            if (playlist.isValidIndex(index))
                item = playlist.getItem(index);

            if (item != null) {
                // Live streams have no file to use as a sound.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else {
                    // Ringtones can only be set if the device has a phone
                    if (hasCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The ringtone type is allowed without a phone radio only when it is not
                        // TYPE_RINGTONE.
                        Intent setIntent = new Intent(this, SetRingtoneService.class);

                        setIntent.putExtra("com.mivorio.dev641680.app776916.SetRingtoneService.AUDIO_ITEM", item);
                        // The folder goes along so asset tracks can be located by
                        // SetRingtoneService.
                        setIntent.putExtra("com.mivorio.dev641680.app776916.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);

                        // Completion is reported back through RINGTONE_SET or ERROR broadcasts.
                        setIntent.putExtra("com.mivorio.dev641680.app776916.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(setIntent);
                    }
                    else {
                        // This message covers asking for a ringtone on a device without a phone
                        // radio.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        String result = "";

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return result;
    }
    
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
        String state = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }

        return false;
    }
    
    private String buildListeningText(AudioItem item) {
        // Returns an empty string for a null item or an item with no title and no uri, otherwise
        // listening_to formatted with the built text.
        String text = "";
        
        if (item != null) {
            // With a title, album, genre and year are appended in parentheses, joined by ", ".
            text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String genre = item.genre;
                String year = item.year;
                
                // For example, title "Song", album "A", no genre and year "1999" give "Song (A,
                // 1999)".
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                // With none of the three, no parentheses are added.
                if (hasAlbum || hasGenre || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasGenre)
                            text += ", " + genre;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasGenre) {
                        text += genre;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                
                // URL items then get a space and their uri appended.
                if (item.isUrl()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
            else {
                // Without a title, the uri alone is used, or nothing if it is empty.
                text = "";
                String name = item.uri;
                if (name != null && name.length() > 0)
                    text = item.uri;
            }
        }
        
        // Only non-empty text is wrapped in the listening_to format; an empty result signals
        // callers to use their fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }
    
    @Override
    public void onClick(View view) {
        // Views are told apart by id; ids with no branch are ignored.
        if (view == null)
            return;

        int viewId = view.getId();

        // Play hands the service this playlist and resumes from the playlist's current index, or 0
        // when there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Make sure player has a copy of the current playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent startPlayIntent = new Intent(audioService.getPlayAction(), (Uri)null, this, audioService.getClass());
                // Player type 3 travels both on the service field and in the intent extra.
                startPlayIntent.putExtra("com.mivorio.dev641680.app776916.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                startPlayIntent.putExtra("com.mivorio.dev641680.app776916.extra.PLAYER_TYPE", 3);

                startService(startPlayIntent);
                
                getRadioEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), (Uri)null,
                        this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), (Uri)null,
                        this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev) {
            // Prev and next go to the service when this playlist is playing; otherwise they only
            // move the local current index and redraw the list.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), (Uri)null,
                        this, audioService.getClass())
                );
            }
            else if (playlist != null) {
                // Without playback, this moves only the highlighted row; nothing starts playing.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), (Uri)null,
                        this, audioService.getClass())
                );
            }
            else if (playlist != null) {
                // MANUAL marks the step as user-driven when the playlist advances.
                playlist.next(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it is
            // treated as OFF.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    private void startRefreshSpin() {
        // Expanding the action view shows the spinner; with no item yet, the request is remembered
        // for onCreateOptionsMenu.
        if (refreshItem != null) {
            // Do spin animation
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

            // Cleared so onCreateOptionsMenu does not start the spinner again.
            startProgressWhenReady = false;
        }
        else {
            // Need to spin when refresh item is available
            startProgressWhenReady = true;
        }
    }
    
    private void stopRefreshSpin() {
        // Collapses the spinner if the item exists and drops any pending request either way.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Cleared even without an item, so a later menu build does not spin.
        startProgressWhenReady = false;
    }

    private void syncPlayerState() {
        // Syncing is pointless unless the service is playing this playlist.
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
        
        // With a track, the title is refreshed only when no title view is cached, so a just-set
        // title is not overwritten.
        if (audioService.hasTrack()) {
            // Only change status if there wasn't a pending title
            if (titleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // -1 means the service has no position yet, shown as 0:00.
            int current = audioService.getCurrentPosition();
            if (current != -1) {
                setCurrentTimeText(TimeFormatter.format(current));
            }
            else {
                setCurrentTimeText("0:00");
            }
            
            // Progress updates start only while playing, one second out, and progressUpdater
            // reschedules itself.
            if (audioService.isPlaying()
                    && (currentTimeView != null)) {
                // This post is added each time the method runs while playing.
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
        else {
            // With no track, the time shows 0:00.
            setCurrentTimeText("0:00");
        }

        // Play and pause visibility always follows the service, including when there is no track.
        updatePlayControls(audioService.isPlaying());
    }
    
    private void savePlaylistFile() {
        // The manager writes the file whose name is used by LOAD in onCreate.
        Intent saveIntent = new Intent("com.mivorio.dev641680.app776916.Radio225761.PlaylistManager.action.SAVE",
                (Uri) null, this, Radio225761_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.FILENAME", "Radio225761_playlist.json");

        // The SAVE intent carries only the file name, so the playlist goes through the manager's
        // static current playlist first.
        Radio225761_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlayControls(boolean isPlaying) {
        // Shows pause only when the service plays this very playlist; playback of another list
        // shows the play button.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // Looked up again because onStop does not keep these button references up to date.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message == null || message.length() <= 0)
            return;

        // Created once with empty text and reused, so each message replaces the previous one on
        // screen.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
    
    private void setCurrentTimeText(String message) {
        // Looks the view up lazily; if the layout lacks it, nothing is shown.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(message);
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when no title view exists, so it can be saved and restored.
        statusText = title;

        // The cached view is nulled in onStop and playTrackAt, and each of those forces a fresh
        // lookup here.
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setText(title);
        }
    }
            
    /**
     * Decides what the next blink tick does: true shows the time, false hides it.
     */
    private boolean timeVisible = false;

    /**
     * Each tick shows or hides the time and flips timeVisible; starting from false, the first tick
     * hides it.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Nothing happens until the time view has been found.
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flipped only when the view exists, so the visibility cycle stays in step with
                // what is shown.
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Updates the time once and re-posts itself every 1000 ms while the service is playing, so the
     * loop stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Posting on the seek bar when present, or on the time view otherwise, ties the next
            // run to a view that exists.
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getCurrentPosition();
                    // -1 means no position; the seek bar still receives it and the text shows
                    // 0:00.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));
                    }
                    else {
                        seekBar.setProgress(current);
                        setCurrentTimeText("0:00");
                    }
                    
                    // Re-posted only while playing; otherwise the chain ends here.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    // Without a seek bar only the time text is updated.
                    int current = audioService.getCurrentPosition();
                    if (current != -1) {
                        setCurrentTimeText(TimeFormatter.format(current));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    // Continues the one-second loop through the time view.
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * These package-visible static helpers each reset one private field of the given activity and
     * return the reset value.
     */
    static CacheListener clearPendingInfoTask(Radio225761 radio) {
        radio.pendingInfoTask = null;
        return null;
    }

    /**
     * Forwards a finished info result into onTrackInfoReady, which clears the task and shows the
     * dialog.
     */
    static void deliverTrackInfo(Radio225761 radio, AudioItem item, StreamMetadata metadata) {
        radio.onTrackInfoReady(item, metadata);
    }

    /**
     * Resets the pending ringtone action to -1, meaning none.
     */
    static int clearPendingAction(Radio225761 radio) {
        radio.pendingAction = -1;
        return -1;
    }

    static int clearPendingIndex(Radio225761 radio) {
        radio.pendingIndex = -1;
        return -1;
    }

    /**
     * Resets the info dialog's saved scroll offset to the top.
     */
    static int resetTrackInfoScroll(Radio225761 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Drops the item whose info was being loaded.
     */
    static AudioItem clearPendingItem(Radio225761 radio) {
        radio.pendingItem = null;
        return null;
    }

    /**
     * Drops the reference to the info task in progress.
     */
    static InfoTask clearInfoTask(Radio225761 radio) {
        radio.loadTask = null;
        return null;
    }

    /**
     * -1 stops a later refresh or connection from auto-playing again.
     */
    static int clearAutoPlayIndex(Radio225761 radio) {
        radio.autoPlayIndex = -1;
        return -1;
    }

    /**
     * Prevents the first-launch play of track 0.
     */
    static boolean clearFirstLaunch(Radio225761 radio) {
        radio.firstLaunch = false;
        return false;
    }

    // Checks whether a cached file exists for the given file name
    static boolean isCachedFilePresent(Radio225761 radio, String path) {
        // False for an unbound cache service or a null or empty name; otherwise the cache service
        // maps the name to a path and the file's existence decides.
        return radio.cacheService != null &&
                path != null && path.length() > 0 &&
                new File(radio.cacheService.getItemPath(path)).exists();
    }

    // Fills the track info fields from a stream's status page
    static void fillStreamTrackInfo(Radio225761 radio, AudioItem item, StreamMetadata metadata) {
        // Compared by reference to the empty() sentinel, so only real metadata fills the stream
        // status text.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            // Lines are joined with the platform line separator.
            String eol = System.getProperty("line.separator");

            // With a song title, the dialog title becomes the item title, a blank line, then the
            // song, for example "Station", empty line, "Song".
            if (metadata.getSongTitle().length() > 0) {
                radio.trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
            }
            else {
                radio.trackInfoTitle = item.title;
            }

            // streamStatus 0 shows offline and any other value online, followed by current and
            // unique listeners, peak, maximum and bitrate, one per line.
            String shoutcast = radio.getString(metadata.streamStatus != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
            // The current and unique listener counts fill one formatted line.
            shoutcast += radio.getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + eol;
            shoutcast += radio.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol;
            shoutcast += radio.getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol;
            shoutcast += radio.getString(R.string.metadata_bitrate, metadata.bitrate);
            radio.trackInfoShoutcast = shoutcast;
        }
        else {
            radio.trackInfoTitle = item.title;
            radio.trackInfoShoutcast = "";
        }

        // Stream metadata has no artist, album or year here, so those sections are hidden in the
        // dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.description;
    }

    // Stops blinking and shows the time
    static void stopBlinking(Radio225761 radio) {
        // Requires both the timer and the view; afterwards the time is forced visible because
        // blinking may have left it hidden.
        if (radio.blinkTimer != null && radio.currentTimeView != null) {
            radio.blinkTimer.stop();
            // Forcing visibility after stopping covers a blink tick that left the time hidden.
            radio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up if needed, zeroes it and resets the time text to 0:00.
     */
    static void resetProgress(Radio225761 radio) {
        if (radio.seekBar == null)
            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
        if (radio.seekBar != null)
            radio.seekBar.setProgress(0);
        // The time text resets even when there is no seek bar.
        radio.setCurrentTimeText("0:00");
    }

    // Starts blinking the time
    static void startBlinking(Radio225761 radio) {
        // The timer runs the blink runnable until stopBlinking is called.
        if (radio.blinkTimer != null)
            radio.blinkTimer.start();
    }

    /**
     * Shares the formatter used for the time text.
     */
    static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Used when no playlist exists to supply a repeat mode on load.
     */
    static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // Carries the service's current track and state over to a newly loaded playlist
    static void mergeServicePlaylist(Radio225761 radio, Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; otherwise the new playlist takes over
        // the service's state and becomes the service's playlist.
        if (radio.audioService != null && newPlaylist != null) {
            // With no service playlist, the index search and state copy are skipped, but the new
            // playlist is still handed over.
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist already equals the screen's current one, the index
                // is left as it is; only the state is copied.
                if (!servicePlaylist.isEqual(radio.playlist)) {
                    // A service playing some other list returns here, so it keeps its own
                    // playlist.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // The service's index is kept when its item matches the service's current
                    // item; otherwise the new playlist is searched.
                    int current = servicePlaylist.getCurrentIndex();
                    // Index -1 or a mismatch means the service's index cannot be trusted.
                    if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current),
                            radio.audioService.getCurrentItem())) {
                        // The search tries the whole item first, then falls back to its uri as a
                        // key.
                        AudioItem currentItem = radio.audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newPlaylist.indexOfItem(currentItem);
                            // For example, when the item is not found by value but its uri is a
                            // key, that key's index is used.
                            if (current == -1)
                                current = newPlaylist.indexOfKey(currentItem.uri);
                        }
                        else {
                            current = -1;
                        }
                    }

                    // An invalid index, including -1, leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(current))
                        newPlaylist.setCurrentIndex(current);
                }

                // The new playlist takes the service's playback state so the rows show the right
                // status.
                newPlaylist.playerState = radio.audioService.getPlaybackState();
            }

            // Player type 3 is set with the playlist as on every other hand-over.
            radio.audioService.setPlaylist(newPlaylist);
            radio.audioService.playerType = 3;
        }
    }

    /**
     * Static feature switches with fixed values.
     */
    static boolean isSeekBarEnabled() {
        return false;
    }

    static boolean isTimeTextEnabled() {
        return true;
    }

    static boolean isNowPlayingTextEnabled() {
        return true;
    }

    static boolean perTrackQueueEnabled() {
        return false;
    }
    
    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with what the service is playing; it returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {
        /**
         * Set before execute; the task reads this activity's fields from its worker thread.
         */
        Radio225761 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            // A local copy keeps the loop on one playlist even if the field is replaced meanwhile.
            Playlist playlist = activity.playlist;
            // Only update cache info if we have a playlist and cache service
            if (playlist == null || activity.cacheService == null)
                return false;

            // Any change to cache records sets this so onPostExecute redraws the list.
            boolean wasChanged = false;

            // With caching off, every cached or downloaded record counts as missing its file.
            boolean cachingEnabled = CachePolicy.isCachingEnabled();
            boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();

            // With a service connected, records are also matched against the current track;
            // without one, only the file checks run.
            if (activity.audioService != null) {
                // Playback states apply only when the service plays this same playlist.
                boolean isPlayingThisList = playlist.isSameAs(activity.audioService.getPlaylist());

                // When another list is playing, the empty item stands in as the current item for
                // comparison.
                AudioItem currentItem = isPlayingThisList ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                int playlistCount = playlist.size();
                // Checks cancellation each iteration so onStop can end a long pass early.
                for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null)
                        continue;

                    String key = item.uri;

                    // Decides whether this item is the service's current track.
                    boolean isCurrentItem = item.matches(currentItem);

                    // Items with no cache record skip file checks but can still get playback
                    // states below.
                    if (activity.cacheService.hasItem(key)) {
                        CacheItem cached = activity.cacheService.getCacheItem(key);
                        // A record flagged cached whose file is gone loses its flag.
                        if (cached.cached) {
                            // The file check runs only with caching enabled.
                            boolean fileExists = cachingEnabled && isCachedFilePresent(activity, cached.fileName);
                            if (!fileExists) {
                                activity.cacheService.setItemFlag(key, false);
                                wasChanged = true;
                            }
                        }
                        // If cached item is downloaded, then make sure file still exists in cache
                        else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                            // A downloaded record gets its cached flag when its file exists, or
                            // goes back to NONE when it does not; either way it counts as changed.
                            boolean fileExists = cachingEnabled && isCachedFilePresent(activity, cached.fileName);

                            // A present file restores the flag and a missing one resets the state
                            // to NONE.
                            if (fileExists)
                                activity.cacheService.setItemFlag(key, true);
                            else
                                activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                            // Counts as changed in both cases, even when the flag was already set.
                            wasChanged = true;
                        }

                        // Reads the state captured before the updates above.
                        CacheItem.CacheState cacheState = cached.state;
                        
                        // With auto-download on, queued items that are cacheable and not live
                        // streams are sent to the download queue again.
                        if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                activity.cacheService.queueDownload(item.uri);
                            }
                        }
                        // Items marked as playing or streaming that are no longer playing are marked as stopped
                        else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                            // Playing or streaming records become STOPPED unless they are the
                            // current item of this playing list.
                            if (!isPlayingThisList || !isCurrentItem) {
                                activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                wasChanged = true;
                            }
                        }
                    }
    
                    // Set state of the current item to playing/streaming/paused
                    if (isPlayingThisList && isCurrentItem) {
                        // The current item is marked STREAMING or PLAYING while the service plays,
                        // and PAUSED while it is paused.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                            }
                            else {
                                activity.cacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                            }
                            wasChanged = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                            wasChanged = true;
                        }
                    }
                }
            }
            else {
                // Without a service, only the file checks run, so playback states stay as they
                // are.
                int playlistCount = playlist.size();
                for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null)
                        continue;

                    String key = item.uri;

                    // Same file rules as above, without the auto-download or playback-state
                    // updates.
                    if (activity.cacheService.hasItem(key)) {
                        CacheItem cached = activity.cacheService.getCacheItem(key);
                        if (cached.cached) {
                            boolean fileExists = cachingEnabled && isCachedFilePresent(activity, cached.fileName);
                            if (!fileExists) {
                                activity.cacheService.setItemFlag(key, false);
                                wasChanged = true;
                            }
                        }
                        // If cached item is downloaded, then make sure file still exists in cache
                        else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = cachingEnabled && isCachedFilePresent(activity, cached.fileName);

                            if (fileExists)
                                activity.cacheService.setItemFlag(key, true);
                            else
                                activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                            wasChanged = true;
                        }
                    }
                }
            }

            // True redraws the list in onPostExecute.
            return wasChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task or a pass with no changes leaves the list as it is.
            if (isCancelled() || !result)
                return;

            // A full redraw, since any row's cache state may have changed.
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results; all handlers run on the main thread, as local
     * broadcasts are delivered there.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are compared as strings; unlisted ones are ignored.
            String action = intent.getAction();

            // A loaded playlist replaces the current one, keeps this screen's play modes, takes
            // the service's state, is redrawn and saved again.
            if ("com.mivorio.dev641680.app776916.Radio225761.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or is playing the old one.
                boolean wasCurrentPlaylistPlaying = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Modes come from the old playlist so the user's settings survive a reload.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Reads the loaded playlist from the manager's static current playlist; null
                // leaves everything unchanged.
                Playlist loadedPlaylist = Radio225761_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist replaces the screen's own before the modes are set on
                    // it.
                    playlist = loadedPlaylist;
                    // Set the play modes to those of the app, then merge with the service's playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merging before refreshPlaylistView lets the list show the service's current
                    // track.
                    mergeServicePlaylist(Radio225761.this, playlist);

                    // May also trigger auto-play if the service is connected.
                    refreshPlaylistView();
                    
                    // Writes the merged playlist back to the JSON file through the manager.
                    savePlaylistFile();
                    
                    // Hands the service the new object when it had none or was playing the old
                    // list.
                    if (wasCurrentPlaylistPlaying) {
                        audioService.setPlaylist(Radio225761.this.playlist);
                        audioService.playerType = 3;
                    }

                    // Brings the title, time and buttons in line with the service.
                    syncPlayerState();

                    // A paused track starts the time blinking, as on connection.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking(Radio225761.this);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev641680.app776916.Radio225761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Failed loading the saved playlist, so expand it to populate UI
                expandRemotePlaylist();
            }
            else if ("com.mivorio.dev641680.app776916.Radio225761.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expanded playlist is applied like a loaded one, but not saved here because
                // the manager saves it itself; the spinner stops even when no playlist came back.
                boolean wasCurrentPlaylistPlaying = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Read from the manager's static current playlist; null skips the update.
                Playlist expandedPlaylist = Radio225761_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // Set the play modes to those of the app, then merge with the service's playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(Radio225761.this, playlist);

                    refreshPlaylistView();
                    
                    if (wasCurrentPlaylistPlaying) {
                        audioService.setPlaylist(Radio225761.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when no playlist was returned, so the spinner never stays on after an
                // expand result.
                stopRefreshSpin();
            }
            else if ("com.mivorio.dev641680.app776916.Radio225761.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev641680.app776916.Radio225761.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be the exact name of a PlaylistStatus constant; Enum.valueOf
                // throws IllegalArgumentException for any other string.
                String status = intent.getStringExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING has an effect, stopping the spinner.
                    switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING:
                        // Ends the spinner started by expandRemotePlaylist.
                        stopRefreshSpin();
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service is playing this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about other playlists are dropped entirely, including errors.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev641680.app776916.broadcast.STATE_CHANGED".equals(action)) {
                // The state name must match an AudioService.PlaybackState constant, since valueOf
                // throws otherwise.
                String name = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.STATE");
                int typeCode = intent.getIntExtra("com.mivorio.dev641680.app776916.extra.PLAYER_TYPE", 0);
                // Throws on an unknown name before any branch runs.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);

                switch (state) {
                // Preparing shows the new title, switches to the pause button, stops blinking and
                // resets the time to 0:00.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    // Shows the pause button as if playing while the track prepares.
                    updatePlayControls(true);
                    stopBlinking(Radio225761.this);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                // Stopped resets progress, shows the play button and stops blinking.
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    
                    setCurrentTimeText("0:00");
                    updatePlayControls(false);
                    stopBlinking(Radio225761.this);
                    // A title that is not the no_track text is cleared; the no_track text itself
                    // stays.
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // Clears the title so a stopped player shows no stale track name.
                        setTrackTitle("");
                    }
                    break;
                // Playing resyncs the UI, which also starts the one-second progress loop.
                case Playing:
                    syncPlayerState();
                    updatePlayControls(true);
                    stopBlinking(Radio225761.this);
                    break;
                // Paused shows the play button and starts blinking the time.
                case Paused:
                    updatePlayControls(false);
                    if (blinkTimer != null)
                        blinkTimer.start();
                    break;
                default:
                    break;
                }
                
                // Update all visible rows if adapter exists
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redraws every row because the playing row's status changed.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev641680.app776916.broadcast.POSITION_CHANGED".equals(action)) {
                // The new position updates the seek bar if present and the time text.
                int time = intent.getIntExtra("com.mivorio.dev641680.app776916.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                }
                else {
                    // Re-reads the same extra and only updates the time text.
                    time = intent.getIntExtra("com.mivorio.dev641680.app776916.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(time));
                }
            }
            else if ("com.mivorio.dev641680.app776916.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track placeholder.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.NOW_PLAYING_TEXT");
                String text = "";
                // Normally the new text is shown; but when the service is stopped and the title
                // shows something other than no_track, text stays "", so the title is cleared.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    text = getString(R.string.no_track);
                else if (!(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))))
                    text = nowPlaying;

                // Also updates statusText, which the stopped check above reads.
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev641680.app776916.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev641680.app776916.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev641680.app776916.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev641680.app776916.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Connection for the audio service: it syncs the UI, adopts or hands over the playlist, then
     * performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder holds a reference to the service, read once here.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            // Set before syncing so later binds in onStart are skipped.
            serviceBound = true;
            
            // Catches up on state that may have been broadcast before the receivers were
            // registered.
            syncPlayerState();

            // A paused track starts the time blinking right away.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            // Nothing is exchanged until this screen has a playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is adopted only when it is the same list; a
                // different list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // For a different list, the service keeps it and auto-play below may replace
                    // it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Sharing one object keeps the current index and modes in step between
                        // service and screen.
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setUpdateUi(false);
                        
                        // If adapter exists, notify it of the changes
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // Service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    // Type 3 and UI updates off accompany the hand-over, as in playTrackAt.
                    audioService.playerType = 3;
                    audioService.setUpdateUi(false);
                }

                // An intent's auto-play index wins over first-launch play; both are cleared once
                // used.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);

                    autoPlayIndex = -1;
                    firstLaunch = false;
                }
                else if (firstLaunch) {
                    // Plays track 0 here without the stopped-or-paused check that
                    // refreshPlaylistView uses.
                    playTrackAt(0);

                    firstLaunch = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The service object comes from the binder's reference; the code below assumes it is
            // not null.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
                    .get();
            cacheBound = true;

            // Switches the service to the shared cache file, then folds this screen's old cache
            // file into it.
            cacheService.changeCurrentFile("audio_cache.dat");
            // Merging runs before the sync task so the task sees the combined records.
            cacheService.mergeAndDeleteCache("Radio225761_cache.dat");

            // A fresh task on each connection, since an AsyncTask can execute only once.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio225761.this;
            // Runs on the default AsyncTask executor; onStop cancels it.
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag and the info task reference are cleared; cacheService stays set.
            cacheBound = false;
            // Any info task tied to the cache is forgotten.
            pendingInfoTask = null;
        }
    };
    
    /**
     * -1 means no track to auto-play; set from the AutoPlayTrack extra in onCreate and reset once
     * used.
     */
    private int autoPlayIndex = -1;
}
