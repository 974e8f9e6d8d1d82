/*
 * Background intent service that loads, expands and saves a playlist kept in one static shared
 * slot, and reports each outcome as a local broadcast. LOAD, EXPAND and SAVE requests run one at a
 * time in onHandleIntent on the worker thread, while CANCEL is acted on earlier in onStartCommand
 * so it can flag and cancel the file or builder task already running. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can check progress through the static status helpers without binding to the service. A
 * successful LOAD or EXPAND replaces the shared playlist, which SAVE then writes out.
 */
package com.mivorio.dev641680.app776916;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio225763_PlaylistManager extends IntentService {

  /**
   * Actions and broadcasts share this prefix, but extras use EXTRA_PREFIX, which lacks the
   * Radio225763 segment, so receivers must use these constants rather than rebuild the keys.
   */
  private static final String ACTION_PREFIX = "com.mivorio.dev641680.app776916.Radio225763.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.mivorio.dev641680.app776916.PlaylistManager.";

  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  private final static String KEY_STATUS = "STATUS";

  private final static String STATUS_PREFS = "com.mivorio.dev641680.app776916.Radio225763.PlaylistManager";

  /**
   * Read by LOAD with a one-day default; zero or a negative value turns the staleness check off.
   */
  private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  private LocalBroadcastManager broadcaster;
  /**
   * Read by broadcastError so every error broadcast carries the status name of the step that
   * failed.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set on the main thread by onStartCommand and read on the worker thread; nothing in this class
   * clears it, so it stays set for later requests handled by the same instance.
   */
  private volatile boolean cancelled;

  /**
   * Holds the reader during LOAD and the writer during SAVE, so onDestroy has to look at status to
   * tell the two apart.
   */
  private volatile Playlist.PlaylistFile loadTask;
  private volatile Playlist.PlaylistBuilder expandTask;

  /**
   * Static, so it outlives the service instance and is shared with callers of setCurrentPlaylist
   * and getCurrentPlaylist.
   */
  private static Playlist sharedPlaylist;

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    sharedPlaylist = currentPlaylist;
  }

  static Playlist getCurrentPlaylist() {
    return sharedPlaylist;
  }

  /// Service

  @Override
  public void onCreate() {
    super.onCreate();

    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save reuses loadTask for the write, so it is left running while status is SAVING.
    if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
      loadTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    }
    if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
      expandTask.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // onHandleIntent works through requests in order, so a CANCEL queued behind a long load
      // would only be seen after it finished; handling it here lets it stop the running task.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (loadTask != null) {
          loadTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if (expandTask != null) {
          expandTask.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent is still queued by super and later reaches onHandleIntent, which ignores
    // it.
    return super.onStartCommand(intent, flags, startId);
  }

  /// IntentService

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // defaults to one day
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        // A null or empty filename skips loading and sends an error broadcast with status
        // ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          Playlist loaded = loadPlaylist(filename, maxAgeMillis);

          // An expandTask left over from an earlier EXPAND request on this instance also counts
          // here, since the field is not cleared.
          if (cancelled || loadTask != null && loadTask.isCancelled() || this.expandTask != null && this.expandTask.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (loaded != null) {
              broadcastPlaylistLoaded(loaded, filename);
            } else {
              // Loading ended without a playlist and without a cancel; status already holds STALE,
              // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
              Intent bcastIntent = new Intent();
              bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              bcastIntent.putExtra(EXTRA_STATUS, status.name());
              bcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcaster.sendBroadcast(bcastIntent);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Copied into a local so a concurrent setCurrentPlaylist cannot swap the playlist halfway
        // through the expand.
        Playlist playlistToExpand = sharedPlaylist;
        if (playlistToExpand != null) {
          String playlistId = playlistToExpand.id;
          // All four array ids must be supplied; a missing extra gives 0, which is not a valid
          // resource id for getStringArray.
          int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descrsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, because !"".equals(null) is true, but savePlaylist
          // then rejects it and reports ERROR_SAVING.
          boolean shouldSave = !"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist newPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            return;
          } else if (playlistToExpand != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Kept in a field so onStartCommand and onDestroy can cancel it while addTracks
              // runs.
              this.expandTask = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
              if (this.expandTask != null) {
                final String[] files = resources.getStringArray(filesId);
                final String[] titles = resources.getStringArray(titlesId);
                final String[] descriptions = resources.getStringArray(descrsId);
                final String[] trackTypes = resources.getStringArray(typesId);

                this.expandTask.author = playlistToExpand.author;
                this.expandTask.link = playlistToExpand.link;
                this.expandTask.description = playlistToExpand.description;
                this.expandTask.imageUrl = playlistToExpand.imageUrl;
                this.expandTask.autoMode = playlistToExpand.autoMode;

                newPlaylist = this.expandTask.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Checked again after building, because a cancel can arrive while the tracks are being
          // added.
          if (this.expandTask != null && this.expandTask.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService is told about the playlist before expansion, which is passed before the
            // shared slot is replaced.
            AudioService.onPlaylistExpanded(playlistToExpand);

            if (newPlaylist != null) {
              Intent bcastIntent = new Intent();
              bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared slot is set before sending, so a receiver calling getCurrentPlaylist
              // sees the expanded playlist.
              sharedPlaylist = newPlaylist;
              bcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              broadcaster.sendBroadcast(bcastIntent);
            }

            // The save sets its own status (SAVING, then SAVED or ERROR_SAVING) and sends its own
            // broadcast after the expanded one.
            if (shouldSave) {
              savePlaylist(newPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Writes whatever sharedPlaylist holds; a null playlist or a missing filename ends in
        // ERROR_SAVING.
        savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand.
      }
    }
  }

  /// Task Delegation

  private Playlist loadPlaylist( String filename, long maxAgeMillis) {

    Playlist loaded = null;

    // Stored in the field so a cancel from onStartCommand or onDestroy can reach the reader.
    loadTask = new Playlist.PlaylistFile();
    if (loadTask != null) {
      try {
        // The time is taken before reading, so the time spent reading does not add to the age of
        // the cache.
        long now = System.currentTimeMillis();
        loadTask.read(this, filename);
        // A cancel without an error leaves status at LOADING; onHandleIntent then sets
        // CANCELLED_LOADING.
        if (loadTask.isCancelled() || loadTask.hasError()) {
          // cancelled or failed
          if (loadTask.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
        } else {
          long ageOfCache = now - loadTask.timestamp;
          // A non-positive max age disables the staleness check.
          if (maxAgeMillis > 0 && (ageOfCache < 0 || ageOfCache > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            loaded = loadTask.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(loaded);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loaded;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // Reuses the loadTask field, which is why onDestroy skips cancelling it while status is
      // SAVING.
      loadTask = new Playlist.PlaylistFile(playlist);

      if (loadTask != null) {
        try {
          loadTask.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          // Returning here skips the error path below; a null playlist, a bad filename or an
          // IOException all fall through to ERROR_SAVING.
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /// Broadcasts, outbound

  private void broadcastPlaylistLoaded(Playlist playlist, String filename) {

    if (playlist != null) {

      Intent loaded = new Intent();
      loaded.setAction(BROADCAST_PLAYLIST_LOADED);
      loaded.addCategory(Intent.CATEGORY_DEFAULT);
      // The shared slot is only replaced when there is a playlist to announce.
      sharedPlaylist = playlist;
      loaded.putExtra(EXTRA_FILENAME, filename);
      loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcaster.sendBroadcast(loaded);
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent saved = new Intent();
    saved.setAction(BROADCAST_PLAYLIST_SAVED);
    saved.addCategory(Intent.CATEGORY_DEFAULT);
    saved.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(saved);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the enum name, so a receiver can turn it back with PlaylistStatus.valueOf.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  /// Status Management

  private void setStatus(PlaylistStatus newValue) {
    status = newValue;
    // The status is persisted as well, so the static helpers can read it from another component
    // without a reference to this service.
    storeStatus(KEY_STATUS, newValue);
  }

  private void storeStatus(String key, PlaylistStatus newValue) {
    SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, newValue.name());
        // commit writes synchronously, so a readStatus that runs after setStatus returns already
        // sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet; stored values always come from name(), so
   * valueOf can turn them back.
   */
  private static PlaylistStatus readStatus(final ContextWrapper ctx) {
    PlaylistStatus value = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = ctx.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(KEY_STATUS)) {
      value = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return value;
  }

  /// Status API

  static boolean isExpanding(ContextWrapper ctx) {
    // Based on the stored value, which stays as it was until the next setStatus, even after the
    // service stops.
    return readStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus value = readStatus(ctx);
    return value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus value = readStatus(ctx);
    return value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING;
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio225763_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 turns the staleness check off, so a cached file of any age is accepted.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Broadcast actions start with this prefix as well, so receivers can use it to match them.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  public Radio225763_PlaylistManager() {
    // Names the worker thread that IntentService creates to run onHandleIntent.
    super("Radio225763_PlaylistManager");
  }

}
