/*
 * Drives a radio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and controls playback through a bound AudioService while a bound
 * AudioCacheService tracks downloaded copies. onCreate either builds the playlist from resource
 * arrays or asks Radio225763_PlaylistManager to load a JSON file, and the manager's replies arrive
 * as local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and
 * registers the receivers, and onStop saves, cancels, unbinds and unregisters, so each start is
 * paired with one stop. Playback state comes back from the service as broadcasts to
 * AudioServiceReceiver, which updates title, time and buttons. Context-menu commands cover track
 * info dialogs fed by background tasks, ringtone settings behind permission checks, sharing and
 * cache actions.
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
 * Receives its own control-button clicks and the adapter's track-selection and context-menu
 * callbacks, so every user action on a row or button arrives here and becomes an AudioService or
 * AudioCacheService request. The service references are filled in by the ServiceConnection
 * callbacks after onStart binds them, and each action that needs a service tests for it first.
 */
public class Radio225763 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectedListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Station index, -1 until onCreate asks StationNames for one; both share actions use it to
     * name the station when no track text can be built.
     */
    int stationId = -1;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Blink phase: the next blink tick shows the time text when this is true and hides it when
     * false, then flips it.
     */
    private boolean timeVisible = false;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and texts; it starts as this translucent white and is replaced by
     * the toolbar theme's foreground colour or by a swatch colour in applyToolbarColors.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int toolbarColor = 0xDFFFFFFF;
    private int controlsColor;
    private CacheListener cacheHelper;
    /**
     * serviceBound is set when the audio connection reports in, and serviceBinding covers the gap
     * between bindService and that callback. onStart binds only when both are false, and onStop
     * unbinds when either is true, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Last text given to setTitleText, kept even when the title view is missing and saved in the
     * instance state so a recreated screen shows the same title.
     */
    private String statusText;
    private View trackInfoView;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean firstRun = true;
    /**
     * Display rotation captured in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is consumed once, by
     * refreshAdapter or by the audio connection callback, whichever first has both a playlist and
     * a service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Pending ringtone-style command while a permission dialog, permission request or settings
     * screen is open: the context-menu group (RINGTONE, NOTIFICATION or ALARM_TONE) and the track
     * index. Both go back to -1 when the flow completes or is declined.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;
    private CacheSyncTask cacheTask;
    /**
     * Track info dialog state. These fields survive recreation through the instance state, so a
     * rotated screen can refill the dialog without fetching again; the scroll offset is reapplied
     * when the dialog is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, or null when no fetch is pending. It is saved as a
     * Parcelable so a recreated screen knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Background task for that fetch; cancelled in onDestroy or when the progress dialog is
     * cancelled.
     */
    InfoTask pendingTask;
    /**
     * Volatile so a value written on another thread is seen on the UI thread. hasNewHtml compares
     * a live-stream URI with it to decide whether to start a new stream-info request.
     */
    volatile String lastHtml;
    /**
     * Dialog ids for showDialog; showing the getting-info progress dialog is what starts the
     * fetch, in onPrepareDialog.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Context-menu group ids: the group tells the command and the item id tells the track.
     * RINGTONE, NOTIFICATION and ALARM_TONE also serve as permission request codes, so
     * onRequestPermissionsResult can tell which command to resume.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM_TONE = 3;
    private static final int SHARE = 4;
    private static final int CMENU_TRACKINFO = 6;
    private static final int CMENU_DOWNLOAD = 11;
    private static final int CMENU_ADD_TO_QUEUE = 12;
    private static final int CMENU_CLEAR_CACHE = 13;
    private static final int CMENU_SET_CURRENT = 14;
    private static final int CMENU_PLAY = 15;
    private static final int CMENU_PLAY_LATER = 16;
    private static final int CMENU_STOP = 17;
    private static final int CMENU_LISTEN_LATER = 18;
    private static final int CMENU_REMOVE = 19;
    /**
     * True when the playlist goes through the playlist manager (load, expand, save) rather than
     * being built straight from resource arrays; it also decides whether onStop saves the
     * playlist.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh start that was not opened from the notification; the first refresh or
     * service connection with both a playlist and a service then tries to play track 0 and clears
     * it.
     */
    private boolean initialLoad;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * The refresh action item, or null when the menu is not created yet or the refresh action was
     * removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh item existed, so onCreateOptionsMenu can
     * start it later; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; onCreate sets it whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Gates for the ringtone, notification, alarm and share context entries and for the share
     * action in the options menu; with these initial false values the entries are left out.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareActionAllowed = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the track info update, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Toggles the visibility of the current time text while playback is paused.
     */
    private Blinker blinkTicker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily by setTimeText, so ticks before that do nothing.
            // Showing and hiding in turn on each tick makes the paused time blink.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Package-level entry to the private showTrackInfo, so code outside this class that holds the
     * activity can deliver fetched stream metadata.
     */
    static void deliverTrackInfo(Radio225763 radio, AudioItem item, StreamMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    /**
     * This and the next two helpers reset one field from outside the class and return the reset
     * value, 0 or null, so a caller can clear the field inside an assignment or expression.
     */
    static int resetTrackInfoScroll(Radio225763 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingItem(Radio225763 radio) {
        radio.pendingItem = null;
        return null;
    }

    static InfoTask clearInfoTask(Radio225763 radio) {
        radio.pendingTask = null;
        return null;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio225763_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is kept for the whole activity; onStart registers the three
        // receivers with it and onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio225763_activity_title);

        // The controls come from a ViewStub filled with radio_controls. Passing NO_ID as the
        // inflated id lets the inflated layout keep its own root id instead of taking the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not set yet and then routed to onClick; a button
        // missing from the layout is skipped rather than failing.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // The layout must contain the recycler, since the next call would throw on a null view.
        // Fixed size tells RecyclerView that changes to its items do not resize the view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; StationNames supplies the station index that the share
        // fallbacks use.
        if (stationId == -1) {
            stationId = StationNames.getStyle(this);
        }

        // hadTrackInfo notes that a track info fetch was in flight when the old screen was saved;
        // together with showingTrackInfo it selects a zero maximum age for the playlist load
        // below.
        boolean hadTrackInfo = false;
        // Restore the track info state, if any.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hadTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // This is restored when the track info dialog is prepared.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title at once; setTitleText stores the same value back into
                // statusText.
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent callIntent = getIntent();
        boolean fromNotification = false;
        if (callIntent != null) {
            autoPlayTrack = callIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = callIntent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh start that didn't come from the notification plays automatically.
        initialLoad = savedInstanceState == null && !fromNotification;

        // When the playlist manager is idle, this screen decides where its playlist comes from.
        // When it is already loading or expanding, the playlist arrives later through
        // PlaylistManagerReceiver, and only the expandable flag and the spinner are set here.
        if (!Radio225763_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio225763_track_types, R.array.Radio225763_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                // An open or in-flight track info dialog sends a maximum age of 0; otherwise
                // DateUtils.DAY_IN_MILLIS, 86,400,000 ms, goes to the manager along with the file
                // name.
                if (showingTrackInfo || hadTrackInfo) {
                    maxAgeMillis = 0L;
                }
                else {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                // Replies come as PlaylistManager broadcasts, handled in PlaylistManagerReceiver
                // once onStart registers it; a PLAYLIST_NOT_LOADED reply leads to expandPlaylist.
                Intent loadIntent = new Intent("com.mivorio.dev641680.app776916.Radio225763.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio225763_PlaylistManager.class);
                // The same file name is used by the load, expand, save and download-reload
                // requests, so all of them work on one JSON file.
                loadIntent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.FILENAME",
                        "Radio225763_playlist.json");
                loadIntent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                startService(loadIntent);
            }
            else {
                // Use resource playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio225763/radio_playlist_4";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio225763_track_files, R.array.Radio225763_track_titles, R.array.Radio225763_track_descriptions, R.array.Radio225763_track_types);
                // The modes are set on the builder returned by addTracks, which is the one that
                // builds the playlist.
                tracksBuilder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name as id matches the id set in expandPlaylist, so a resource-built
                // playlist and an expanded one carry the same id.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                // In a fresh onCreate audioService is still null, so this only fills the list and
                // restores its scroll; any autoplay waits for the service connection.
                refreshAdapter();
            }
        }
        else {
            // On a fresh start the expandable flag is computed here; after recreation it keeps the
            // value restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio225763_track_types, R.array.Radio225763_track_files);
            }
            // An expansion already running shows the refresh spinner; with no menu yet this only
            // records the request for onCreateOptionsMenu.
            if (Radio225763_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Volume control is on streaming music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad layout is filled now and filled again when onDelayedAdLoad is called.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // -1 tells applyToolbarColors to take the colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Sets primaryColor from the toolbar theme when color is -1, or from the argument otherwise,
     * derives toolbarColor from it with the theme's secondary colour, then tints the play, pause
     * and stop icons and colours the title and time texts with primaryColor. Views absent from the
     * layout are skipped.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve, so primaryColor keeps its
            // previous value.
            if (themeId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            primaryColor = color;
        }
        toolbarColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) text.setTextColor(primaryColor);

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) text.setTextColor(primaryColor);

        image = (ImageView) findViewById(R.id.stop);
        if (image != null) image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Called with swatch colours for the toolbar: a bodyColor other than -1 becomes the controls
     * background, and titleColor, which may itself be -1, goes to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleColor) {

        if (bodyColor != -1) {
            controlsColor = bodyColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(controlsColor);
        }

        applyToolbarColors(titleColor);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; audioConnection fills audioService when
        // it connects, and until then the actions that test audioService do nothing.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev641680.app776916.audio.action.START", null, this, AudioService.class);
            // The extra carries player type 3, the same literal this class assigns to the
            // service's playerType elsewhere.
            serviceIntent.putExtra("com.mivorio.dev641680.app776916.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Start and bind the audio cache service, so a download outlives the screen; CacheSyncTask runs once it is connected
        startService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so each start registers it once more.
        if (audioReceiver == null) {
            // Register BroadcastReceiver
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app776916.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app776916.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app776916.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app776916.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app776916.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            // Register BroadcastReceiver
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev641680.app776916.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev641680.app776916.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            // Register the BroadcastReceiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app776916.Radio225763.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev641680.app776916.Radio225763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev641680.app776916.Radio225763.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev641680.app776916.Radio225763.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev641680.app776916.Radio225763.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        // On a first start audioService is still null and this does nothing; the connection
        // callback calls it again once the service is bound.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) AdLoader.reset();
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
        // The scroll position and the playlist's player state and index go to preferences before
        // leaving, so refreshAdapter can scroll back later.
        saveListPosition();

        this.retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only an expandable playlist is saved, and not while the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio225763_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // Cancelling with interrupt lets the cache sync loop stop at its next isCancelled check
        // and keeps its result from redrawing the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService on a connection that is not bound throws IllegalArgumentException, hence
        // the guard; both flags go false so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // cacheConnection is bound on every onStart, so this unbinding pairs with that call.
        unbindService(cacheConnection);
        cacheBound = false;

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

        // Clearing these makes setTitleText and resetProgress look the views up again, and makes
        // updatePlaybackUi rewrite the title on the next start.
        titleView = null;
        progressBar = null;

        // Collapses the refresh action and drops any deferred spinner request.
        stopRefreshSpin();
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled and its item dropped before the activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Stored only when a fetch is pending; on restore getParcelable then returns null, which
        // onCreate reads as no fetch.
        if (pendingItem != null) bundle.putParcelable("GettingTrackInfo", pendingItem);

        bundle.putString("LastBad7Html", lastHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);

    }

    /**
     * This callback is only called if there was a saved instance state.
     *
     * @param bundle Complete instance state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Asks the playlist manager to expand the playlist and save it afterwards.
     */
    private void expandPlaylist() {
        // Ask PlaylistManager to expand the playlist
        Intent intent = new Intent("com.mivorio.dev641680.app776916.Radio225763.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio225763_PlaylistManager.class);

        // An empty builder with the same folder, modes and id as the resource-built playlist; the
        // manager receives the resource ids below together with this playlist.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio225763/radio_playlist_4";
        builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // Handed to the manager as its current playlist before the expand request is started.
        Radio225763_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio225763_track_files);
        intent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio225763_track_titles);
        intent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio225763_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio225763_track_types);
        intent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.FILENAME", "Radio225763_playlist.json");
        // Asks the manager to save after expanding, under the same JSON file name that onCreate
        // loads.
        intent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it; with no
        // menu yet the request is only recorded.
        startRefreshSpin();
    }

    /**
     * Refreshes playlist adapter after the playlist changes.
     * <p>
     * It also restores the position, and starts playback when requested.
     */
    private void refreshAdapter() {
        // Nothing to refresh without the list view.
        if (recyclerView == null) return;

        // The adapter is created once; later refreshes swap its playlist so the same adapter keeps
        // serving the list.
        if (recyclerView.getAdapter() == null) {
            // Set up an adapter, giving it the data to manage.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio225763);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Scrolls back to the index saveListPosition stored, 0 when none was stored.
        restoreListPosition();

        // Autoplay needs both a playlist and a bound service. It starts a track only when the
        // service is stopped, or paused on a different playlist, so playback that is running, or
        // paused on this playlist, is left alone. Example: paused on another playlist with
        // autoPlayTrack 2 plays track 2; playing anything plays nothing.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingThis)) {
                    // Play the requested track.
                    playTrack(autoPlayTrack);
                }
                // The request is consumed whether or not a track started, so later refreshes do
                // not act on it again.
                autoPlayTrack = -1;
                initialLoad = false;
            }
            else if (initialLoad) {
                boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingThis)) {
                    // Play the first track, if any.
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks position as current, then asks the service to play it. The item comes from the
     * adapter, so a position the adapter cannot resolve returns after the index is already set.
     * Without a service only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? ((PlaylistAdapter) adapter).getItem(position) : null;
        if (item == null) return;

        if (audioService != null) {
            // The playlist is handed to the service before the play intent, so the TRACK_INDEX
            // extra refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setUpdateUi(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev641680.app776916.extra.TRACK_INDEX", position);

            startService(serviceIntent);

            // Cleared so the next updatePlaybackUi writes the new now-playing title.
            titleView = null;

            // A service object that is no longer bound, as after a disconnect, is bound again with
            // the same intent; otherwise the controls are refreshed at once.
            if (!serviceBound) {
                // Bind to audio service so we can control it.
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Preferences file for the repeat and shuffle modes, separate from getPreferences, which holds
     * the list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev641680.app776916.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and this playlist, stores its enum name under REPEAT_MODE
     * with a synchronous commit, and shows toastText only when it is non-empty; the options menu
     * passes null so it stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        // Missing preferences or editor skip storing, but the mode has already been applied.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * The service's playlist is updated too; after onServiceConnected it can be the same object as
     * playlist, in which case both assignments hit one field.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) svcPlaylist.shuffleMode = newShuffleMode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Priority: this playlist's mode, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, when no row is fully visible,
            // becomes 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Also saves the playlist's player state name and current index next to
                        // the scroll position.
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

        // The share action stays in the bar only when shareActionAllowed; otherwise it is removed
        // from the menu.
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

        // The refresh item is kept only when needRefreshAction, and a spinner request recorded
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshSpin();
        }
        else {
            refreshMenuItem = null;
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
        // Items this method does not mark handled, including the shuffle toggles, also reach the
        // superclass handler.
        boolean result = false;
        switch (item.getItemId()) {
            // Shows the no_current_track message whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // Shuffle items change the mode without a toast, and because result stays false the
            // superclass also sees the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Share text priority: the service's now-playing text, unless it equals the no_track
            // string, followed by a space and the current item's URI when it is a URL; else the
            // playlist's current item through buildListeningText; else the station name. Example:
            // now-playing "Tune" on a URL item gives the listening_to string around "Tune", then a
            // space and the URI.
            case R.id.share:
                // Build text from the audio item.
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        if (!nowPlayingText.equals(getString(R.string.no_track))) {
                            listeningTo = getString(R.string.listening_to, nowPlayingText);
                        }
                    }

                    AudioItem activeItem = audioService.getCurrentItem();
                    if (activeItem != null && activeItem.isUrl()) {
                        if (listeningTo.length() > 0) listeningTo += " ";
                        listeningTo += activeItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    String stationName = StationNames.getName(this, stationId);
                    listeningTo = getString(R.string.listening_to, stationName);
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(share);

                result = true;
                break;

            case R.id.refresh:
                // The position is saved first because the expanded playlist's refresh scrolls back
                // through restoreListPosition.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is connected and holds a playlist that isSameAs this one; most UI
     * updates driven by the service depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void buildTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CMENU_TRACKINFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else menu.setHeaderTitle(R.string.audio_context_menu_title);

            // hasPhoneService must also be true, so devices reporting PHONE_TYPE_NONE do not get
            // the ringtone entry.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(ALARM_TONE, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * This is called when the user selects an item from the context menu, found in the adapter view.
     * The menu group tells the command, the item id tells the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track index; -1 marks an item not built by buildTrackMenu.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case CMENU_TRACKINFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;

            // With the settings permission granted, applyRingtonePermission still checks the
            // storage permission; without it the system settings page is opened and
            // onActivityResult resumes the command.
            case RINGTONE:
                // Check for the WRITE_SETTINGS permission first.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyRingtonePermission(RINGTONE, trackIndex);
                    }
                    else {
                        requestSettingsPermission(RINGTONE, trackIndex);
                    }
                }
                break;

            case NOTIFICATION:
                // Check for the WRITE_SETTINGS permission first.
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyRingtonePermission(NOTIFICATION, trackIndex);
                    }
                    else {
                        requestSettingsPermission(NOTIFICATION, trackIndex);
                    }
                }
                break;

            case ALARM_TONE:
                // Check for the WRITE_SETTINGS permission first.
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyRingtonePermission(ALARM_TONE, trackIndex);
                    }
                    else {
                        requestSettingsPermission(ALARM_TONE, trackIndex);
                    }
                }
                break;

            // Shares text for the selected row rather than for what is playing.
            case SHARE:
                if (shareAllowed) {
                    Intent share = null;
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            // Build text from the audio item.
                            String listeningText = buildListeningText(audioItem);

                            // An item with neither title nor URI yields empty text, which the
                            // station name replaces.
                            if (listeningText.length() == 0) {
                                String stationName = StationNames.getName(this, stationId);
                                listeningText = getString(R.string.listening_to, stationName);
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, listeningText);

                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (share != null) startActivity(share);
                }
                break;

            // Only cacheable, non-live items are downloaded. Two request codes come from
            // RequestCodes.next, one for the play intent and one for the load intent, so the two
            // PendingIntents stay distinct.
            case CMENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                        int pendingRequestCode = RequestCodes.next();

                        final String currentTitle = audioItem.title;

                        // Intent that plays the track once it's downloaded.
                        Intent intent = new Intent("com.mivorio.dev641680.app776916.audio.action.PLAY", null, this, AudioService.class);

                        intent.putExtra("com.mivorio.dev641680.app776916.extra.TRACK_INDEX", trackIndex);

                        intent.putExtra("com.mivorio.dev641680.app776916.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev641680.app776916.extra.PLAYLIST_ID", playlist.id);
                        }

                        // The play intent carries the index, player type 3, playlist id, the
                        // manager's action prefix, the title when non-empty and a PendingIntent
                        // for reloading the playlist file.
                        intent.putExtra("com.mivorio.dev641680.app776916.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio225763_PlaylistManager.getActionPrefix());

                        if (currentTitle != null && !currentTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev641680.app776916.extra.TITLE", currentTitle);
                        }

                        // createLoadIntent names the same playlist file that onCreate loads.
                        Intent loadIntent = Radio225763_PlaylistManager.createLoadIntent(this, "Radio225763_playlist.json");
                        intent.putExtra("com.mivorio.dev641680.app776916.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));

                        // With flags 0 an existing PendingIntent with the same request code and an
                        // equal intent would be returned as is, extras included; the fresh request
                        // code avoids matching an earlier one.
                        final PendingIntent pendingAutoPlayIntent = PendingIntent.getService(this, pendingRequestCode, intent, 0);

                        // A bound cache service gets the download call directly; otherwise the
                        // same request goes as a DOWNLOAD intent with AUTOPLAY true and the play
                        // PendingIntent.
                        if (pendingAutoPlayIntent != null) {

                            // Tell service to play track after download.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingAutoPlayIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev641680.app776916.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev641680.app776916.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev641680.app776916.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev641680.app776916.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;

            // Queues the download without autoplay, directly or through a DOWNLOAD intent with
            // AUTOPLAY false.
            case CMENU_ADD_TO_QUEUE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev641680.app776916.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app776916.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev641680.app776916.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Needs the bound cache service; this command has no intent route.
            case CMENU_CLEAR_CACHE:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case CMENU_SET_CURRENT:
                // Select the track and play.
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CMENU_PLAY:
                // Select the track and play.
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pauses only when the row is the current track of the playlist the service is
            // playing; other rows do nothing.
            case CMENU_PLAY_LATER:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setUpdateUi(false);

                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // Same test as the pause command, sending the stop action instead.
            case CMENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setUpdateUi(false);

                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // Resets the row's cache value to 0. If the row is the one the service plays, playback
            // stops first; the list is redrawn only when something changed.
            case CMENU_LISTEN_LATER:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setUpdateUi(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getKey(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemValue(playlist.getKey(trackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case CMENU_REMOVE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev641680.app776916.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app776916.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true; unknown groups went to the superclass above.
        return true;
    }

    /**
     * Stores the pending command, then checks WRITE_EXTERNAL_STORAGE. If granted, the sound is set
     * at once and the pending fields cleared. If not, a rationale dialog or a direct request
     * follows, with the menu group as request code so onRequestPermissionsResult resumes with
     * permissionRequestArg.
     */
    private void applyRingtonePermission(int menuGroupId, int trackListIndex) {
        this.permissionRequestCode = menuGroupId;
        this.permissionRequestArg = trackListIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequestCode equals menuGroupId here, so the
                                        // request code is still the menu group.
                                        ActivityCompat.requestPermissions(Radio225763.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    default:
                                        // The negative button clears the pending command, as does
                                        // cancelling the dialog.
                                        permissionRequestCode = -1;
                                        permissionRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                            }
                        }
                );

            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        menuGroupId);

                // The callback method gets the result of the request.
            }

        }
        else {
            // Permission has already been granted
            switch (menuGroupId) {
                case RINGTONE:
                    setAsRingtone(trackListIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION:
                    setAsRingtone(trackListIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_TONE:
                    setAsRingtone(trackListIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared because the command has been carried out.
            permissionRequestCode = -1;
            permissionRequestArg = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart through the which argument;
     * cancelling, such as with Back, calls cancelListener instead.
     */
    private void showPermissionDialog(String messageText,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        // Create the dialog object and show it
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Request codes 1 to 3 are the menu groups used in applyRingtonePermission; an empty result
     * array, as from a cancelled request, counts as denied. The pending fields are cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           final String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_TONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    /**
     * Explains why writing system settings is needed; OK opens the system page for this app with
     * request code 50, which onActivityResult checks, while the other button or cancelling clears
     * the pending command.
     */
    private void requestSettingsPermission(int menuGroupId, int trackIndex) {
        this.permissionRequestCode = menuGroupId;
        this.permissionRequestArg = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show Android Settings dialog so user can turn this permission on.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this application for the settings page
                                // to show its switch.
                                intent.setData(Uri.parse("package:com.mivorio.dev641680.app776916"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionRequestArg = -1;
                    }
                }
        );
    }

    /**
     * Settings.System.canWrite decides on API 23 and above.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            // Return true below API 23.
            return true;
        }
    }

    /**
     * Fills the track info fields from item and metadata and opens the info dialog. pendingTask
     * and pendingItem are cleared at once, so the progress dialog's cancel handler no longer
     * targets this fetch.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        // Must update on the UI thread.
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed, not only dismissed, so the next request
                    // creates it anew.
                    removeDialog(DIALOG_GETTING_INFO);

                    // The metadata is compared by reference with what StreamMetadata.empty()
                    // returns, so only that value and null take the plain branch.
                    if (metadata != null && metadata != StreamMetadata.empty()) {

                        final String lineSeparator = System.getProperty("line.separator");
                        // Example: title "Station" with song title "Tune" becomes Station, two
                        // line separators, Tune, so the song sits after a blank line.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + lineSeparator
                                    + lineSeparator
                                    + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline by whether streamStatus is non-zero, then
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast = (getString(metadata.streamStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline))
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        // No stream information available.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Empty strings hide the artist, album and year sections in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes straight from the item; an empty one hides that
                    // section.
                    trackInfoDescription = item.description;

                    // A new dialog starts at the top; onPrepareDialog applies this offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACKINFO);
                }
            });
        }
    }

    /**
     * This method checks a URI to see if it differs from the last one read.
     * <p/>
     * It does not store the URI.
     *
     * @param uri String representing the location of resource contents.
     * @return True if the URI is not null and differs from the last one.
     */
    private boolean hasNewHtml(String uri) {
        // Example: with lastHtml null, any non-null URI counts as new; a null URI never does.
        if (uri != null) {
            if (!uri.equals(lastHtml)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACKINFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // OK and cancel both clear showingTrackInfo, which onPrepareDialog and
                // onSaveInstanceState test.
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Cancelling the progress dialog stops a pending fetch, drops its item and removes the
            // dialog; with no task pending nothing more happens.
            case DIALOG_GETTING_INFO:
                ProgressDialog pdlg = new ProgressDialog(this);
                dialog = pdlg;
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;

        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, after onCreateDialog the first time, so refreshed fields
        // appear each time the dialog shows.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACKINFO:
                // Only bother filling in the text if we're showing track info.
                if (showingTrackInfo && trackInfoView != null) {
                    // A missing or empty title shows the track_has_no_title string.
                    TextView text;
                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        }
                        else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Show artist only if we have some text.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // This section and those below follow one rule: heading, divider line and text
                    // show only for non-empty text and are GONE otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) { text.setText(trackInfoArtist); text.setVisibility(View.VISIBLE); }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    // Show album only if we have some text.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) { text.setText(trackInfoAlbum); text.setVisibility(View.VISIBLE); }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    // Show year only if we have some text.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) { text.setText(trackInfoYear); text.setVisibility(View.VISIBLE); }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    // Show Shoutcast only if we have some text.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) { text.setText(trackInfoShoutcast); text.setVisibility(View.VISIBLE); }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    // Show description only if we have some text.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the ScrollView
                            // knows its content height; only the description branch restores it.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }

                break;

            case DIALOG_GETTING_INFO:
                // Start a new asynchronous request.
                final AudioItem item = pendingItem;
                // The fetch runs only with a pending item; otherwise a failure runnable is posted.
                if (item != null) {

                    // Live streams fetch stream info only when their URI differs from lastHtml; a
                    // repeat shows the dialog with empty metadata at once.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            // Remember which item we're getting info for.
                            pendingItem = item;
                            Radio225763StreamInfoListener listener = new Radio225763StreamInfoListener(this, item);

                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            // The listener is built with the activity and the item, and the task
                            // gets the stream URI.
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            // Open the track info dialog without stream information.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else {
                        // Remember which item we're getting info for.
                        pendingItem = item;

                        Radio225763TrackInfoListener listener = new Radio225763TrackInfoListener(this, item);

                        // Asset items open the file from the app's assets, prefixed with the
                        // playlist folder; other items pass their URI to MetadataTask.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                // Prepend the asset directory to the asset name.
                                String assetName = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    // Example: folder Radio225763/radio_playlist_4 and uri
                                    // track.mp3 give Radio225763/radio_playlist_4/track.mp3.
                                    assetName = folder + "/" + assetName;
                                }
                                // openFd throws an IOException when the asset is missing or stored
                                // compressed.
                                AssetFileDescriptor assetFD = getAssets().openFd(assetName);

                                task.execute(new AssetFileDescriptor[]{assetFD});
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the pending state is cleared and
                                // basic track info is posted instead.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio225763BasicTrackInfo(this, item));
                                }
                            }
                        }
                        else {
                            MetadataTask task = new MetadataTask(listener);
                            pendingTask = task;

                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // Null item: dismiss the progress dialog.
                    if (handler != null) {
                        handler.post(new Radio225763TrackInfoFailed(this));
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from requestSettingsPermission. With the setting granted and a command
        // pending, applyRingtonePermission runs again and then checks the storage permission;
        // otherwise the pending command is dropped.
        switch (requestCode) {
            case 50:
                // Check to see if permission was granted.
                // Retry the menu command if it was.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestArg != -1) {
                        applyRingtonePermission(permissionRequestCode, permissionRequestArg);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionRequestArg = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        // A null TelephonyManager counts as having a phone service; only PHONE_TYPE_NONE counts as
        // none.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Devices without a phone service report PHONE_TYPE_NONE.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets the selected track as a ringtone, notification or alarm sound.
     *
     * @param itemId       Index of the track in the playlist.
     * @param ringtoneType Ringtone type from {@link RingtoneManager}.
     */
    private void setAsRingtone(int itemId, int ringtoneType) {
        // Can't write to external storage.
        if (!isExternalStorageMounted()) {
            // First of five checks, run in order, each of which toasts and returns on failure:
            // storage mounted, playlist present, item valid, not a live stream, and a phone
            // service for the ringtone type.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // No playlist, or couldn't get item?
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        AudioItem item = (playlist != null && playlist.isValidIndex(itemId)) ? playlist.getItem(itemId) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Live streams can't be ringtones.
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Devices without a phone have no ringtones.
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.mivorio.dev641680.app776916.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("com.mivorio.dev641680.app776916.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.mivorio.dev641680.app776916.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringtoneIntent);
    }

    private String getRingtoneLabel(int ringtoneType) {
        String result;
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Detects whether external storage is (possibly) present and writable.
     *
     * @return Detects whether external storage is (possibly) present and writable.
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String buildListeningText(AudioItem item) {
        // Returns "" for a null item or one with neither title nor URI; any other result is
        // wrapped in the listening_to string.
        String result = "";

        if (item != null) {
            String listeningTo = item.title;


            if (listeningTo != null && listeningTo.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Metadata in parentheses joins whichever of artist, album and year exist with ",
                // ". Example: artist A and year 1999 without album give "Song (A, 1999)"; only a
                // year gives "Song (1999)".
                boolean hasMetadata = hasArtist || hasAlbum || hasYear;

                // Add the track metadata, if any.
                if (hasMetadata) {
                    listeningTo += " (";
                    if (hasArtist) {
                        listeningTo += artist;
                        if (hasAlbum) {
                            listeningTo += ", "
                                    + album;

                            if (hasYear) {
                                listeningTo += ", "
                                        + year;

                            }
                        }
                        else  // album
                        {
                            if (hasYear) {
                                listeningTo += ", "
                                        + year;

                            }
                        }

                    }
                    else  // artist
                    {
                        if (hasAlbum) {
                            listeningTo += album;
                            if (hasYear) {
                                listeningTo += ", "
                                        + year;

                            }
                        }
                        else  // album
                        {
                            if (hasYear) {
                                listeningTo += year;

                            }
                        }

                    }
                    listeningTo += ")";
                }

                // URL items get a space and their URI after the title part.
                if (item.isUrl()) {
                    if (listeningTo.length() > 0) listeningTo += " ";
                    listeningTo += item.uri;
                }
                result = listeningTo;
            }
            else {
                // Without a title only the URI is used, URL or not, and no metadata is added.
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    // No title, so only use the URL.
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

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index is -1 when none is selected; without a playlist 0 is sent.
                    serviceIntent.putExtra("com.mivorio.dev641680.app776916.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev641680.app776916.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            }
            else if (id == R.id.pause) {
                // Pause playback.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

            }
            else if (id == R.id.stop) {
                // Stop playback.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

            }
            else if (id == R.id.prev) {
                // Next and previous go to the service only when it plays this playlist; otherwise
                // the selection moves in the local playlist and the list redraws, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else // Otherwise try activity playlist navigation.
                {
                    if (playlist != null) {
                        // Set the new index and reload the adapter UI.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }

            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else // Otherwise try activity playlist navigation.
                {
                    if (playlist != null) {
                        // Set the new index and reload the adapter UI.
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }

            }
            else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Toggles between SEQUENTIAL and SHUFFLE and shows a toast either way.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
                // starts from OFF.
                switch (currentRepeatMode) {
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

    private void startRefreshSpin() {
        // Without the menu item the request is stored, and onCreateOptionsMenu starts the spinner
        // once the item exists.
        if (refreshMenuItem != null) {
            // Using support library here.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            // Using support library here.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        }

        startProgressWhenReady = false;
    }

    /**
     * Updates player progress and controls after a connection or receiving a STATE_CHANGED message.
     */
    private void updatePlaybackUi() {
        // Acts only when the service plays this playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when titleView is null, which playTrack and onStop
                // arrange, so other calls leave a running now-playing text alone.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }


                // A position of -1 shows 0:00.
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }

                // While playing, the time view schedules progressRunnable one second later, and
                // that runnable then keeps itself going.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The current playlist is handed to the manager right before the SAVE request, under the same
     * file name used for loading.
     */
    private void savePlaylistToFile() {
        // Ask PlaylistManager to save the playlist.
        Intent intent = new Intent("com.mivorio.dev641680.app776916.Radio225763.PlaylistManager.action.SAVE",
                null, this, Radio225763_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.FILENAME", "Radio225763_playlist.json");

        // Ensure the playlist manager has an updated playlist to save.
        Radio225763_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);

    }

    /**
     * Shows either the Play or the Pause button.
     *
     * @param isPlaying True indicates that the Pause state is being set.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Actual state to show.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        // Exactly one of play and pause is visible: pause only when isPlaying is true and the
        // service plays this playlist.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else // Showing play.
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else // Hiding pause
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String text) {
        // Empty text shows nothing; the single Toast is created on first use.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Called when the position changes to update the time visible.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Repeats every 1000 ms while the service plays, posting on the seek bar when it
            // exists and on the time view otherwise, and stops rescheduling once playback stops. A
            // position of -1 shows 0:00.
            if (audioService != null) {
                if (progressBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        setTimeText(formatTime(seekPosition));
                    }
                    else {
                        progressBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    // Keep updating if there's anything playing.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000); // 1000ms = 1sec
                    }
                }
                else {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        setTimeText(formatTime(seekPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    // Keep updating if there's anything playing.
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000); // 1000ms = 1sec
                    }
                }
            }
        }
    };

    /**
     * Called to change the displayed current time text.
     *
     * @param timeText New time text.
     */
    private void setTimeText(String timeText) {
        // Looked up on first use and then kept; a missing view makes this a no-op.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTitleText(String text) {
        // statusText is set first, so the saved state keeps the text even when the view is
        // missing.
        statusText = text;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Needs the bound cache service and a non-empty path; getItemPath maps the cache file name to
     * a path that is checked on disk.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    private void stopBlinking() {
        // The time view is forced visible so a blink stopped in its hidden phase does not leave it
        // hidden.
        if (blinkTicker != null && currentTimeView != null) {
            blinkTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up lazily, and both it and the time text return to zero.
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTicker != null) {
            blinkTicker.start();
        }
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Carries the current track and player state of the service playlist over to the new playlist,
     * then hands the new playlist to the service.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // At both call sites playlist already points to newPlaylist, so the isEqual test compares
        // the service's list with the new one. When they match, only the player state is copied
        // before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                if (!svcPlaylist.isEqual(playlist)) {
                    // A service playlist that is a different playlist altogether is left alone:
                    // the method returns without handing the new one over.
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the item the service is
                    // playing; otherwise that item is searched in the new playlist, first as an
                    // item and then by URI key. Example: service index -1, playing X, found at 6
                    // in the new list, sets index 6.
                    int pos = svcPlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(svcPlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            pos = newPlaylist.indexOfItem(selectedItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfKey(selectedItem.uri);
                            }
                        }
                        else {
                            pos = -1;
                        }
                    }
                    // A search result of -1, or any invalid index, leaves the new playlist's index
                    // unchanged.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The player state is copied whenever the service has a playlist, including when
                // the two were equal.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Fixed switches for this screen; perTrackQueueEnabled supplies the setUpdateUi value in the
     * connection callback.
     */
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeTextEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean perTrackQueueEnabled() {
        return false;
    }

    /**
     * This defines a callback that gets called when an AudioService instance is bound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Takes the service from the binder, refreshes the controls and starts blinking if paused
        // on this playlist. A non-empty service playlist that isSameAs this one then replaces it,
        // so both share one object, while an empty or absent one receives this playlist; a
        // different non-empty playlist is not touched here. Finally any autoplay request plays.
        @Override
        public void onServiceConnected(final ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setUpdateUi(perTrackQueueEnabled());

                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Assign a playlist to the audio service, in case it was waiting.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setUpdateUi(perTrackQueueEnabled());
                }

                // Unlike refreshAdapter, this autoplay does not test whether the service is
                // stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    initialLoad = false;
                }
                else if (initialLoad) {
                    playTrack(0);
                    initialLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its last reference.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Points the cache service at audio_cache.dat, folds this screen's own cache file into it,
        // then starts the sync task, in that order.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio225763_cache.dat");
            // The task reads its activity field in the background, so the field is set before
            // execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio225763.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Handles messages from an audio service.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        /**
         * Broadcasts are ignored unless the service plays this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev641680.app776916.broadcast.STATE_CHANGED".equals(action)) {

                final String stateText = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.STATE");

                // A state name that is missing or not a PlaybackState constant makes valueOf
                // throw.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateText);
                switch (newState) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // Stopped resets progress and buttons; the title is blanked unless it already
                    // shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start blinking the time text.
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Always update list after a state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.mivorio.dev641680.app776916.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; the seek bar is set only when it has been
                // looked up.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev641680.app776916.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev641680.app776916.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(seekPosition));
                }

            }
            else if ("com.mivorio.dev641680.app776916.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; a non-empty text while stopped blanks the title when
                // it shows something other than no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTitleText(nowPlayingText);

            }
            else if (!"com.mivorio.dev641680.app776916.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev641680.app776916.broadcast.ERROR".equals(action)) {

                // TRACK_CHANGED matches no branch and changes nothing; only ERROR reaches here,
                // and a null message keeps the current title.
                String errorText = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTitleText(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev641680.app776916.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev641680.app776916.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        /**
         * LOADED and EXPANDED both adopt the manager's current playlist while keeping the previous
         * repeat and shuffle modes; LOADED also saves it and refreshes the controls, EXPANDED
         * stops the spinner. NOT_LOADED starts an expansion, an ERROR with ERROR_EXPANDING stops
         * the spinner, and SAVED changes nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean serviceReady;

            if ("com.mivorio.dev641680.app776916.Radio225763.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceReady is judged against the old playlist, before it is replaced.
                serviceReady = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Make sure the new ones are up to date.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();

                Playlist newPlaylist = Radio225763_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    // Carries the service's current track and state into the new list before the
                    // adapter shows it.
                    mergeServicePlaylist(playlist);

                    refreshAdapter();

                    savePlaylistToFile();
                    if (serviceReady) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            }
            else if ("com.mivorio.dev641680.app776916.Radio225763.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Starts an expansion, which the manager is asked to save afterwards.
                expandPlaylist();

            }
            else if ("com.mivorio.dev641680.app776916.Radio225763.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for PLAYLIST_LOADED, without saving or refreshing the playback
                // controls.
                serviceReady = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Make sure the new ones are up to date.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();

                Playlist newPlaylist = Radio225763_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    mergeServicePlaylist(playlist);

                    refreshAdapter();

                    if (serviceReady) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpin();

            }
            else if (!"com.mivorio.dev641680.app776916.Radio225763.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev641680.app776916.Radio225763.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev641680.app776916.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant;
                    // saving and loading errors return without action.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                            return;

                        case ERROR_LOADING:
                            return;

                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Brings the cache state of the playlist items in line with the cache service and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the background work reads the playlist and both
         * services through it.
         */
        Radio225763 activity;

        /**
         * Runs on the UI thread; the list redraws only when the work changed something and the
         * task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * With an audio service, each item's cache flag is checked against its file, queued
         * downloads are queued again, stale playing states are stopped and the current item gets
         * the service's state. Without one, only the flag-against-file check runs. The loop stops
         * early when cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePolicy.isCachingEnabled();
                boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isThisPlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist the current item is
                    // AudioItem.empty(); isCurrent then matters nowhere, since both of its uses
                    // also test isThisPlaylist.
                    AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            // Flag and state repairs apply only to items the cache service knows.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A flagged item loses the flag when caching is off or its
                                    // file is gone.
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items are queued again only when auto-download is
                                // allowed, and this does not count as a change.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isThisPlaylist || !isCurrent)) {
                                    // A playing or streaming state on any row but the current one
                                    // becomes STOPPED.
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Runs whether or not the cache knows the item: playing while
                            // streaming gives STREAMING, playing gives PLAYING, paused gives
                            // PAUSED, and any other service state leaves the row untouched.
                            if (isThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A flagged item with its file present is skipped; otherwise its
                                // flag is cleared.
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    // Unflagged items matter only in the DOWNLOADED state.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {}
    }
}
