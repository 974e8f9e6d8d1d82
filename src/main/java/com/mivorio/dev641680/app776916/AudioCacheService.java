/*
 * Keeps an in-memory map of cached audio items, keyed by URI and tied to a named cache file, and
 * drives four helper services through intents: AudioCacheSaver, AudioCacheLoader, FileDownloader
 * and AudioCacheUpdater. Each helper reports back by local broadcast, and the four inner receivers
 * turn those reports into item state changes, pending-download bookkeeping,
 * foreground-notification changes and this service's own broadcasts for the rest of the app. Start
 * commands and bound callers begin downloads, deletions, loads and saves. Maps are shared by file
 * name through the static cacheMaps registry: a map is registered before a save starts, and a
 * finished load is looked up there by name. Unsaved work is found by comparing lastModifiedTime
 * with lastSavedTime. savingFileName and loadingFileName hold the save and load in flight, which
 * stops a second job for the same name from starting and lets reports from other jobs be ignored.
 */
package com.mivorio.dev641680.app776916;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as a started service and as a bound service; onBind hands out a ServiceBinder wrapping this
 * instance, so bound callers use the public methods directly while start intents go through
 * onStartCommand.
 */
public class AudioCacheService extends Service implements CacheListener {
    /**
     * Actions of the broadcasts this service sends through LocalBroadcastManager. Every outgoing
     * intent also adds CATEGORY_DEFAULT, so a listening IntentFilter must include that category or
     * it will not match.
     */
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.mivorio.dev641680.app776916.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ACTION_DOWNLOADING = "com.mivorio.dev641680.app776916.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ACTION_ALREADY_IN_CACHE = "com.mivorio.dev641680.app776916.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev641680.app776916.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ACTION_DELETED = "com.mivorio.dev641680.app776916.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ACTION_LOADED = "com.mivorio.dev641680.app776916.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ACTION_SAVED = "com.mivorio.dev641680.app776916.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ACTION_CANCELLED = "com.mivorio.dev641680.app776916.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_STATUS_CHANGE = "com.mivorio.dev641680.app776916.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Start-command actions dispatched in onStartCommand. ACTION_START and ACTION_SET_ITEM only
     * return START_NOT_STICKY without touching the cache.
     */
    public static final String ACTION_SET_ITEM = "com.mivorio.dev641680.app776916.AudioCache.action.SET_ITEM";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev641680.app776916.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev641680.app776916.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_START = "com.mivorio.dev641680.app776916.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev641680.app776916.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev641680.app776916.AudioCache.action.DELETE";
    /**
     * Extra keys. The receivers and helper intents repeat several of these as literal strings, so
     * a constant and its literal copy must be kept equal.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev641680.app776916.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev641680.app776916.extra.MERGE_AND_DELETE";
    public static final String EXTRA_KEY = "com.mivorio.dev641680.app776916.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev641680.app776916.extra.PATH";
    public static final String EXTRA_FILENAME = "com.mivorio.dev641680.app776916.extra.FILENAME";
    public static final String EXTRA_FILE = "com.mivorio.dev641680.app776916.extra.FILE";
    public static final String EXTRA_STATUS = "com.mivorio.dev641680.app776916.extra.STATUS";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev641680.app776916.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev641680.app776916.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev641680.app776916.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev641680.app776916.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev641680.app776916.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev641680.app776916.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev641680.app776916.extra.TIMESTAMP";
    /**
     * The SharedPreferences file holds flags named PREF_NOTFOUND_PREFIX plus a cache file name. A
     * flag set to true makes mergeAndDeleteCache skip that name.
     */
    private static final String PREF_FILENAME = "AudioCacheService";
    private static final String PREF_NOTFOUND_PREFIX = "notfound_";
    /**
     * The four receivers are created and registered in onCreate, and unregistered and set to null
     * in onDestroy. The null checks in onCreate stop a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file that cacheMap belongs to; empty until switchCurrentCache sets it.
     * Save and load commands fall back to it when they carry no name, and every download is tagged
     * with it so that results can be routed back.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, or empty when none is running. startSaver refuses a second save
     * under the same name, and AudioCacheSaverReceiver ignores reports for any other name.
     * onCreate sets it to an empty string.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * A load held back until the running save ends. Each saver outcome starts it and then clears
     * it.
     */
    private String pendingLoadFileName = "";
    /**
     * hasUnsavedChanges compares these two. Only the saver's SAVED report sets lastSavedTime.
     * lastModifiedTime moves on each item state change and after each load or merge.
     */
    private long lastSavedTime;
    private long lastModifiedTime;
    /**
     * A registry shared by every instance, from cache file name to map. It is created lazily as a
     * ConcurrentHashMap on the first registerCacheMap call, so it stays null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Optional extra observer of item state changes; while it is null, changes are only broadcast.
     */
    private CacheListener.CacheStateListener externalListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder downloadNotificationBuilder;
    /**
     * Counts the startForeground calls made by startDownloadForeground that have not yet been
     * matched by a finished, cancelled or failed tracked download. When it reaches zero, the cache
     * is saved if modified and foreground is left; a drop below zero is clamped back to 0.
     */
    private int activeDownloads;
    /**
     * URIs of downloads this service is waiting on. The set is created lazily and set back to null
     * whenever it becomes empty, so every reader must check it for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Forwards deletions reported by a map to onFileDeleted. It is attached again to each map
     * taken from the registry, so deletions from an adopted map still reach this service.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String key, String path, boolean deleted) {
            AudioCacheService.this.onFileDeleted(key, path, deleted);
        }
    };
    /**
     * The map exists from construction, with capacity 1024 from getCacheCapacity. onCreate
     * replaces it only if it is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getCacheCapacity(), deleteListener);
    /**
     * Routes item state changes to onCacheChanged, which is what marks the cache as modified.
     */
    private CacheListener.CacheStateListener cacheStateListener = new CacheListener.CacheStateListener() {
        @Override
        public final void onStateChanged(String key, CacheItem.CacheState cacheState) {
            AudioCacheService.this.onCacheChanged(key, cacheState);
        }
    };

    /**
     * Handles the saver's SAVED, CANCELLED and ERROR reports. Each one is acted on only when its
     * FILENAME equals savingFileName, so a report for an older or foreign save changes nothing.
     * Each accepted outcome clears savingFileName and then starts any held-back load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app776916.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // This is the only place lastSavedTime moves. hasUnsavedChanges stays false
                    // from here until the next modification. Example: modified at 1000, saved at
                    // 1200, so 1000 > 1200 is false.
                    AudioCacheService.this.lastSavedTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastCacheSaved(fileName);
                    AudioCacheService.this.savingFileName = "";
                    // The held-back load starts only after the save has finished, so the load does
                    // not run while the map is being written. pendingLoadFileName is cleared
                    // afterwards so the load runs once.
                    if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                        return;
                    }
                    return;
                }
                return;
            }
            if ("com.mivorio.dev641680.app776916.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FILENAME");
                if (fileName == null || !fileName.equals(AudioCacheService.this.savingFileName)) {
                    return;
                }
                AudioCacheService.this.broadcastCancelled(fileName);
                AudioCacheService.this.savingFileName = "";
                if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                    AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFileName);
                    AudioCacheService.this.pendingLoadFileName = "";
                    return;
                }
                return;
            }
            if ("com.mivorio.dev641680.app776916.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FILENAME");
                if (fileName == null || !fileName.equals(AudioCacheService.this.savingFileName)) {
                    return;
                }
                // A failed save is reported with the generic error broadcast, which carries an
                // empty FILE extra and no file name.
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.savingFileName = "";
                if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                    AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFileName);
                    AudioCacheService.this.pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Handles the loader's reports. The MERGE_AND_DELETE extra tells its two modes apart: a plain
     * load replaces the current cache, while a merge folds another cache file into it. Only plain
     * loads are matched against loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app776916.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                // A plain load is applied only if its file is still the current one. A load that
                // finishes after changeCurrentFile has moved to another name is ignored.
                if (!intent.getBooleanExtra("com.mivorio.dev641680.app776916.extra.MERGE_AND_DELETE", false)) {
                    if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        // Adopts the map registered under this name and merges the in-memory map
                        // into it. If no map is registered, the startLoader call inside
                        // switchCurrentCache does nothing, because loadingFileName still equals
                        // fileName at this point and is cleared only afterwards.
                        AudioCacheService.this.switchCurrentCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingLoadFileName)) {
                            AudioCacheService.this.pendingLoadFileName = "";
                        }
                        // Marks the merged result as modified, so the next saveIfModified or
                        // ONLY_IF_CHANGED save writes it out.
                        AudioCacheService.this.lastModifiedTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastCacheLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                        return;
                    }
                    return;
                }
                // Merge the loaded cache into the current one, then delete its file
                boolean merged = false;
                // A merge needs a file other than the current one and a map already registered
                // under its name; otherwise nothing happens and no broadcast is sent.
                if (fileName != null && fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFileName)) {
                    AudioCacheMap loadedMap = AudioCacheService.getCacheMap(fileName);
                    if (loadedMap != null) {
                        if (loadedMap != null) {
                            // Reattaches this service's delete and state listeners so that the
                            // adopted map reports to this service.
                            loadedMap.deleteCallback = AudioCacheService.this.deleteListener;
                            loadedMap.stateListener = AudioCacheService.this.cacheStateListener;
                            // The current map's entries are merged into the loaded map, which then
                            // becomes cacheMap and is registered under currentFileName. From then
                            // on the merged file's name no longer owns a map.
                            if (loadedMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                loadedMap.mergeFrom(AudioCacheService.this.cacheMap);
                            }
                            AudioCacheService.this.cacheMap = loadedMap;
                            AudioCacheService.registerCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                        }
                        // The merged file lives in the app's private files directory
                        // (getFileStreamPath). It is deleted asynchronously; success is silent and
                        // only a failure sends the generic error broadcast.
                        File fileStreamPath = AudioCacheService.this.getFileStreamPath(fileName);
                        final String absolutePath = fileStreamPath.getAbsolutePath();
                        if (fileStreamPath.exists()) {
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(boolean deleted) {
                                    if (deleted) {
                                        return;
                                    }
                                    AudioCacheService.this.broadcastError();
                                }
                            }).execute(new String[]{absolutePath});
                        }
                        // Flags the name in preferences and drops it from the registry, so a later
                        // mergeAndDeleteCache for the same name returns at once.
                        AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                        if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
                            AudioCacheService.cacheMaps.remove(fileName);
                        }
                        merged = true;
                    }
                }
                // LOADED is broadcast with the merged file's name, not currentFileName.
                // loadingFileName is left alone because mergeAndDeleteCache never sets it.
                if (merged) {
                    AudioCacheService.this.lastModifiedTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastCacheLoaded(fileName);
                    return;
                }
                return;
            }
            // A cancelled plain load is reported only when it is the load in flight;
            // loadingFileName is then cleared so the same name can be loaded again.
            if ("com.mivorio.dev641680.app776916.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FILENAME");
                if (fileName == null || !fileName.equals(AudioCacheService.this.loadingFileName)) {
                    return;
                }
                AudioCacheService.this.broadcastCancelled(fileName);
                AudioCacheService.this.loadingFileName = "";
            } else if ("com.mivorio.dev641680.app776916.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev641680.app776916.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName == null || !fileName.equals(AudioCacheService.this.loadingFileName)) {
                } else {
                    if (!mergeAndDelete) {
                        AudioCacheService.this.broadcastError();
                    }
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if (!"com.mivorio.dev641680.app776916.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            } else {
                // Loader errors in merge mode are dropped silently. A plain-mode error is reported
                // only for the load in flight.
                String fileName = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev641680.app776916.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader reports. A report concerns this service when its AUDIO_CACHE_FILENAME
     * equals currentFileName or when the current map already has the URI. Finished, cancelled and
     * failed downloads that were tracked lower activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fileName;
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.AUDIO_CACHE_FILENAME");
            // The tag is the currentFileName at the time startDownload ran. After
            // changeCurrentFile, reports for downloads started under the old name are no longer
            // current.
            boolean isCurrentCacheFile = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);
            // Marks the item DOWNLOADING and records the URI as pending. The set ignores
            // duplicates, and activeDownloads is not changed here.
            if ("com.mivorio.dev641680.app776916.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCacheFile || AudioCacheService.this.cacheMap.hasItem(uri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(uri);
                    AudioCacheService.this.broadcastDownloading(uri, toPath);
                }
            }
            if ("com.mivorio.dev641680.app776916.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentCacheFile || AudioCacheService.this.cacheMap.hasItem(uri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.TO_PATH");
                        // Flags the file as present and moves the item to DOWNLOADED before any
                        // autoplay or listener sees it.
                        AudioCacheService.this.cacheMap.setCached(uri, true);
                        AudioCacheService.this.cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        // The caller's PendingIntent is sent once the file is in place; a
                        // cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev641680.app776916.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev641680.app776916.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException unused) {
                                }
                            }
                        }
                        // Read before the URI is removed from pendingDownloads; afterwards
                        // isPendingDownload would return false.
                        boolean wasPending = isCurrentCacheFile || AudioCacheService.this.isPendingDownload(uri);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(uri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(uri, toPath);
                        // Example: two downloads started make activeDownloads 2. The first
                        // DOWNLOADED lowers it to 1 and the service stays in foreground; the
                        // second lowers it to 0, saves if modified, and stopForeground(true)
                        // removes the notification.
                        if (wasPending) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfModified();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Downloads tagged with the current file end here. Any other tag is handed to
                    // AudioCacheUpdater so that the owning cache file records it, even when the
                    // current map also had the URI.
                    if (isCurrentCacheFile) {
                        return;
                    }
                    // The download belongs to another cache file: let the updater record it there
                    String toPath = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.TO_PATH");
                    // The hand-off needs the owning file name, the URI and the target path; if any
                    // is null or empty, the result is not recorded anywhere else.
                    if (cacheFileName == null || cacheFileName.isEmpty() || uri == null || uri.isEmpty() || toPath == null || toPath.isEmpty()) {
                        return;
                    }
                    Intent updaterIntent = new Intent("com.mivorio.dev641680.app776916.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // All original extras, including any autoplay data, are copied first; the
                        // puts that follow then override the file name, KEY and PATH.
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra("com.mivorio.dev641680.app776916.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                    updaterIntent.putExtra("com.mivorio.dev641680.app776916.extra.KEY", uri);
                    updaterIntent.putExtra("com.mivorio.dev641680.app776916.extra.PATH", toPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            } else if ("com.mivorio.dev641680.app776916.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (isCurrentCacheFile || AudioCacheService.this.cacheMap.hasItem(uri)) {
                    // Updates the download notification. The shown file name is the part after the
                    // last '/' or, failing that, the last '\\'. Example: "/a/b/song.mp3" gives
                    // "song.mp3", and a path with no separator is shown whole. A missing
                    // TOTAL_BYTES gives setProgress(0, 0, false).
                    long progressBytes = intent.getLongExtra("com.mivorio.dev641680.app776916.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev641680.app776916.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.TO_PATH");
                    if (toPath != null) {
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0) {
                            slash = toPath.lastIndexOf('\\');
                        }
                        fileName = slash >= 0 ? toPath.substring(slash + 1) : toPath;
                    } else {
                        fileName = "";
                    }
                    // Uses the same id as startForeground, so the foreground notification is
                    // replaced in place instead of a second one being added.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, AudioCacheService.this.getDownloadNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build());
                }
            } else if ("com.mivorio.dev641680.app776916.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || (!isCurrentCacheFile && !AudioCacheService.this.cacheMap.hasItem(uri))) {
                    return;
                }
                // The item is marked CANCELLED even when the download was not tracked here. Only
                // tracked downloads, or ones tagged with the current file, lower the counter.
                AudioCacheService.this.cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
                if (!isCurrentCacheFile && !AudioCacheService.this.isPendingDownload(uri)) {
                    return;
                }
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(uri);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }
                }
                AudioCacheService.this.activeDownloads--;
                if (AudioCacheService.this.activeDownloads > 0) {
                    return;
                }
                AudioCacheService.this.activeDownloads = 0;
                AudioCacheService.this.saveIfModified();
                AudioCacheService.this.stopForeground(true);
            } else if (!"com.mivorio.dev641680.app776916.FileDownloader.broadcast.ERROR".equals(action)) {
            } else {
                String uri = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (!isCurrentCacheFile && !AudioCacheService.this.cacheMap.hasItem(uri)) {
                    return;
                }
                AudioCacheService.this.cacheMap.setState(uri, CacheItem.CacheState.ERROR);
                // A downloader message is sent in the FILE extra, while broadcastErrorForFile puts
                // messages in ERROR_MESSAGE. Listeners must read the extra that matches the
                // source.
                String errorMessage = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(BROADCAST_ACTION_ERROR);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.mivorio.dev641680.app776916.extra.FILE", errorMessage);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    AudioCacheService.this.broadcastError();
                }
                // As with cancellation, the item state is updated for any known URI, but
                // foreground bookkeeping only applies to tracked downloads or ones tagged with the
                // current file.
                if (!isCurrentCacheFile && !AudioCacheService.this.isPendingDownload(uri)) {
                    return;
                }
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(uri);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }
                }
                AudioCacheService.this.activeDownloads--;
                if (AudioCacheService.this.activeDownloads > 0) {
                    return;
                }
                AudioCacheService.this.activeDownloads = 0;
                AudioCacheService.this.saveIfModified();
                AudioCacheService.this.stopForeground(true);
            }
        }
    }

    /**
     * Creates the set on first use. Adding a URI that is already present leaves it unchanged.
     */
    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * Built once and reused, so the content text from the last progress update stays until it is
     * overwritten. startDownload resets it to "". The builder uses the "audio_cache" channel that
     * onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (this.downloadNotificationBuilder == null) {
            this.downloadNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.downloadNotificationBuilder;
    }

    /**
     * Handles AudioCacheUpdater reports for downloads handed off to another cache file. CANCELLED
     * and ERROR act only on URIs still in pendingDownloads. SAVED always runs autoplay and
     * broadcasts DOWNLOADED, but changes the counter only for a pending URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasPending;
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app776916.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.PATH");
                if (intent.getBooleanExtra("com.mivorio.dev641680.app776916.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev641680.app776916.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException unused) {
                        }
                    }
                }
                // The pending check happens before removal, because removing the URI first would
                // make every SAVED report look untracked and leave the counter high.
                if (AudioCacheService.this.isPendingDownload(key)) {
                    wasPending = true;
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                } else {
                    wasPending = false;
                }
                AudioCacheService.this.broadcastDownloaded(key, path);
                if (wasPending) {
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads > 0) {
                        return;
                    }
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfModified();
                    AudioCacheService.this.stopForeground(true);
                }
            } else if ("com.mivorio.dev641680.app776916.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads > 0) {
                        return;
                    }
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfModified();
                    AudioCacheService.this.stopForeground(true);
                }
            } else if (!"com.mivorio.dev641680.app776916.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            } else {
                String key = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.KEY");
                if (key == null || key.length() <= 0 || !AudioCacheService.this.isPendingDownload(key)) {
                    return;
                }
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(key);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }
                }
                AudioCacheService.this.activeDownloads--;
                if (AudioCacheService.this.activeDownloads > 0) {
                    return;
                }
                AudioCacheService.this.activeDownloads = 0;
                AudioCacheService.this.saveIfModified();
                AudioCacheService.this.stopForeground(true);
            }
        }
    }

    /**
     * Called through deleteListener when a map removes a file. Success becomes a DELETED
     * broadcast; failure becomes an error for the key with a localized message containing the
     * path.
     */
    private void onFileDeleted(final String key, final String path, boolean deleted) {
        if (deleted) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorForFile(key, getString(R.string.unable_to_delete_file, new Object[]{path}));
        }
    }

    /**
     * Every item state change counts as a modification, is broadcast with the state's enum name,
     * and then reaches the external listener if one is set.
     */
    private void onCacheChanged(String key, CacheItem.CacheState cacheState) {
        this.lastModifiedTime = System.currentTimeMillis();
        broadcastCacheStatusChange(key, cacheState);
        if (this.externalListener != null) {
            this.externalListener.onStateChanged(key, cacheState);
        }
    }

    /**
     * Sets up the broadcast manager and the notification channel, ensures a usable map with the
     * state listener attached, and registers the four receivers. All of this must exist before any
     * start command or download report arrives.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // progress updates stay quiet.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing or EMPTY map so that the accessors and receivers always work on a
        // real map while the service is alive.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(getCacheCapacity(), this.deleteListener);
        }
        this.cacheMap.stateListener = this.cacheStateListener;
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app776916.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev641680.app776916.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev641680.app776916.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev641680.app776916.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev641680.app776916.FileDownloader.broadcast.ERROR");
            // Every helper broadcast must carry CATEGORY_DEFAULT or none at all to match these
            // filters.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev641680.app776916.AudioCacheSaver.broadcast.SAVED");
            intentFilter2.addAction("com.mivorio.dev641680.app776916.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter2.addAction("com.mivorio.dev641680.app776916.AudioCacheSaver.broadcast.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter2);
                // Starts with no save in flight, so the first startSaver call is not refused.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev641680.app776916.AudioCacheLoader.broadcast.LOADED");
            intentFilter3.addAction("com.mivorio.dev641680.app776916.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter3.addAction("com.mivorio.dev641680.app776916.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter3.addAction("com.mivorio.dev641680.app776916.AudioCacheLoader.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter3);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter("com.mivorio.dev641680.app776916.AudioCacheUpdater.broadcast.SAVED");
            intentFilter4.addAction("com.mivorio.dev641680.app776916.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter4.addAction("com.mivorio.dev641680.app776916.AudioCacheUpdater.broadcast.ERROR");
            intentFilter4.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter4);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry one of the ACTION_ constants, because the action is
        // dereferenced without a null check.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            return START_NOT_STICKY;
        }
        if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FILENAME");
            // An empty or missing name falls back to currentFileName; if both are empty,
            // startSaver returns without saving.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when lastModifiedTime is later than
            // lastSavedTime. Without it, the save always runs, unless the same name is already
            // being saved.
            if (!intent.getBooleanExtra("com.mivorio.dev641680.app776916.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            // The same fallback as for saving. startLoader ignores an empty name or the load
            // already in flight.
            startLoader(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else {
            if (action.equals(ACTION_DOWNLOAD)) {
                // OVERWRITE forces a new download even if the file is cached. AUTOPLAY and
                // AUTOPLAY_INTENT are passed along so the PendingIntent is sent when the file
                // arrives.
                startDownload(intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev641680.app776916.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev641680.app776916.extra.AUTOPLAY", false), intent.getParcelableExtra("com.mivorio.dev641680.app776916.extra.AUTOPLAY_INTENT"));
            } else if (action.equals(ACTION_DELETE)) {
                deleteCachedFile(intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FROM_URI"));
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service on
        // its own.
        return START_NOT_STICKY;
    }

    /**
     * Each call adds one to activeDownloads, even though every call shows the same notification
     * id. Each tracked download must therefore end with exactly one decrement for foreground to be
     * left.
     */
    private void startDownloadForeground(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFileName only when something changed; an empty current name makes
     * startSaver return.
     */
    private void saveIfModified() {
        if (hasUnsavedChanges()) {
            startSaver(this.currentFileName, this.cacheMap);
        }
    }

    private void saveCache(String fileName) {
        startSaver(fileName, this.cacheMap);
    }

    /**
     * The map is registered under the file name before the saver starts, so it can be found by
     * that name. savingFileName is set before the start so that a repeated call for the same name
     * is refused until a saver report clears it.
     */
    private void startSaver(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName == null || fileName.length() <= 0 || audioCacheMap == null || fileName.equals(this.savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(fileName, audioCacheMap);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.FILENAME", fileName);
        this.savingFileName = fileName;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * A load for the name already loading is dropped. The loader is started as a plain service,
     * unlike the saver and the updater, which are started with startForegroundService.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(this.loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.FILENAME", fileName);
        this.loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(this.pendingLoadFileName)) {
            this.pendingLoadFileName = "";
        }
    }

    /**
     * A null map removes the name from the registry, and an empty name is ignored. The registry is
     * created on the first call.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (audioCacheMap != null) {
            cacheMaps.put(fileName, audioCacheMap);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for an empty name, before anything was registered, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(fileName);
    }

    /**
     * fileName must not be null. Names flagged as not found, and the current file, are skipped.
     * The load is started with MERGE_AND_DELETE, and loadingFileName is not set, so
     * AudioCacheLoaderReceiver tells its reports apart only by that extra.
     */
    public final void mergeAndDeleteCache(String fileName) {
        boolean notFound;
        if (fileName.length() > 0) {
            if (fileName.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean(PREF_NOTFOUND_PREFIX + fileName, false);
                } else {
                    notFound = false;
                }
            } else {
                notFound = false;
            }
            if (notFound || fileName.equals(this.currentFileName)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev641680.app776916.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev641680.app776916.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Makes fileName the current cache. A registered map is adopted with this service's listeners
     * and, when mergeCurrent is true, absorbs the current map first. With no registered map, a
     * fresh empty map is registered and a load is started for the name. currentFileName is set
     * last, in both cases.
     */
    private void switchCurrentCache(String fileName, boolean mergeCurrent) {
        AudioCacheMap registeredMap = getCacheMap(fileName);
        if (registeredMap == null) {
            this.cacheMap = new AudioCacheMap(getCacheCapacity(), this.deleteListener);
            this.cacheMap.stateListener = this.cacheStateListener;
            registerCacheMap(fileName, this.cacheMap);
            startLoader(fileName);
        } else {
            registeredMap.deleteCallback = this.deleteListener;
            registeredMap.stateListener = this.cacheStateListener;
            if (mergeCurrent && this.cacheMap != null && registeredMap != this.cacheMap) {
                registeredMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = registeredMap;
        }
        this.currentFileName = fileName;
    }

    /**
     * fileName must not be null. Switching to the current name does nothing. When no name was set
     * yet, the current map is merged into the new one, so items gathered before any name carry
     * over. Otherwise the current map is registered and saved under its old name, and the switch
     * happens without a merge.
     */
    public final void changeCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.cacheMap != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    switchCurrentCache(fileName, true);
                    return;
                }
                registerCacheMap(this.currentFileName, this.cacheMap);
                saveCache(this.currentFileName);
            }
            switchCurrentCache(fileName, false);
        }
    }

    /**
     * Example: last modified at 1500 and last saved at 1200 returns true; a SAVED report at 1600
     * makes it false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return this.lastModifiedTime > this.lastSavedTime;
    }

    final boolean isPendingDownload(String uri) {
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }

    /**
     * Plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean queueDownload(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, is already cached with its file on disk, or a
     * download was started. Returns false when there is no map, the URI is empty, or storage is
     * not writable. In the cached case the item is set to READY and ALREADY_IN_CACHE is broadcast
     * instead of downloading.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(uri)) {
            return true;
        }
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            if (!overwrite && this.cacheMap.isCached(uri)) {
                String path = this.cacheMap.getPath(uri);
                if (new File(path).exists()) {
                    this.cacheMap.setState(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            if (CachePolicy.isStorageWritable()) {
                // Enters foreground and counts the download before the job starts, so the process
                // keeps running while the download is in progress.
                startDownloadForeground(getDownloadNotificationBuilder().setContentText("").build());
                this.cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
                // The directory is created and a file name is generated before TO_PATH is built,
                // so getPath returns the newly assigned target path.
                new File(this.cacheMap.getDirectory()).mkdirs();
                this.cacheMap.setFileName(uri, this.cacheMap.generateFileName(uri));
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev641680.app776916.extra.FROM_URI", uri);
                intent.putExtra("com.mivorio.dev641680.app776916.extra.TO_PATH", this.cacheMap.getPath(uri));
                intent.putExtra("com.mivorio.dev641680.app776916.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev641680.app776916.extra.AUTOPLAY", autoplay);
                // The current file name is attached so that FileDownloaderReceiver can tell
                // whether the result belongs to the current map or must be handed to
                // AudioCacheUpdater.
                intent.putExtra("com.mivorio.dev641680.app776916.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                intent.putExtra("com.mivorio.dev641680.app776916.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev641680.app776916.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev641680.app776916.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev641680.app776916.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Tracking the URI makes a repeated startDownload return true at once, and makes
                // the end reports lower activeDownloads.
                addPendingDownload(uri);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. The outcome arrives later as the
     * downloader's CANCELLED report.
     */
    public final void cancelDownload(String uri) {
        if (this.cacheMap == null || uri == null || uri.length() <= 0) {
            return;
        }
        CacheItem.CacheState state = this.cacheMap.getState(uri);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev641680.app776916.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev641680.app776916.extra.FROM_URI", uri);
            intent.putExtra("com.mivorio.dev641680.app776916.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev641680.app776916.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns true once all checks pass, even when the path is empty or the file is still being
     * deleted; the outcome arrives as a DELETED or error broadcast. If the file is already gone,
     * the flags are reset at once and nothing is broadcast. Returns false for a missing map, an
     * empty URI, unwritable storage or an uncached item.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (this.cacheMap != null && uri != null && uri.length() > 0 && CachePolicy.isStorageWritable() && this.cacheMap.isCached(uri)) {
            final String path = this.cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                // The flags are cleared only after the file is really gone, so a
                                // failed deletion leaves the item marked as cached.
                                AudioCacheService.this.cacheMap.setCached(uri, false);
                                AudioCacheService.this.cacheMap.setState(uri, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(uri, path);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorForFile(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{path}));
                        }
                    }).execute(new String[]{path});
                } else {
                    this.cacheMap.setCached(uri, false);
                    this.cacheMap.setState(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Once onDestroy has set cacheMap to null, these accessors return "", CacheItem.empty() or
     * false, and the setters do nothing.
     */
    public final String getCacheDirectory() {
        return this.cacheMap != null ? this.cacheMap.getDirectory() : "";
    }

    public final CacheItem getCacheItem(String key) {
        return this.cacheMap != null ? this.cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.hasItem(key);
        }
        return false;
    }

    public final boolean isInCache(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(key);
        }
        return false;
    }

    public final void setItemFlag(String key, boolean cached) {
        if (this.cacheMap != null) {
            this.cacheMap.setCached(key, cached);
        }
    }

    public final void setItemValue(String key, int value) {
        if (this.cacheMap != null) {
            this.cacheMap.setValue(key, value);
        }
    }

    public final void setItemState(String key, CacheItem.CacheState cacheState) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(key, cacheState);
        }
    }

    public final void setItemStateAt(String key, int value, CacheItem.CacheState cacheState) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(key, value, cacheState);
        }
    }

    public final String getItemPath(String key) {
        return this.cacheMap != null ? this.cacheMap.getPath(key) : "";
    }

    public final String getItemTempPath(String key) {
        return this.cacheMap != null ? this.cacheMap.getTempPath(key) : "";
    }

    /**
     * The receivers are unregistered first, so no helper reports arrive during teardown. The saver
     * outcome started by saveIfModified is therefore never received here. Afterwards the listeners
     * are detached, so the registered map no longer calls back into this dead service.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfModified();
        if (this.cacheMap != null) {
            this.cacheMap.stateListener = null;
            this.cacheMap.deleteCallback = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, instead of onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * The download broadcasts carry the URI in FROM_URI and the local path in TO_PATH.
     */
    final void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the loaded file name; after a merge this is the merged file's name, not the current
     * one.
     */
    final void broadcastCacheLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCacheSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The state is sent as its enum name string and the item key in FILE, so listeners must map
     * the name back with valueOf.
     */
    final void broadcastCacheStatusChange(String key, CacheItem.CacheState cacheState) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.STATUS", cacheState.name());
        intent.putExtra("com.mivorio.dev641680.app776916.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error carries an empty FILE extra, so listeners cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the downloader error path, which puts its message in FILE, this helper puts the key
     * in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorForFile(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An empty name is ignored. The flag is written with apply, which returns before the write
     * reaches disk.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putBoolean(PREF_NOTFOUND_PREFIX + fileName, true);
                editor.apply();
            }
        }
    }
}
