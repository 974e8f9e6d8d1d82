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

public class AudioCacheService extends Service implements CacheListener {
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.mivorio.dev641680.app776916.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ACTION_DOWNLOADING = "com.mivorio.dev641680.app776916.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ACTION_ALREADY_IN_CACHE = "com.mivorio.dev641680.app776916.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev641680.app776916.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ACTION_DELETED = "com.mivorio.dev641680.app776916.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ACTION_LOADED = "com.mivorio.dev641680.app776916.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ACTION_SAVED = "com.mivorio.dev641680.app776916.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_ACTION_CANCELLED = "com.mivorio.dev641680.app776916.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_STATUS_CHANGE = "com.mivorio.dev641680.app776916.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev641680.app776916.AudioCache.action.SET_ITEM";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev641680.app776916.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev641680.app776916.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_START = "com.mivorio.dev641680.app776916.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev641680.app776916.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev641680.app776916.AudioCache.action.DELETE";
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
    private static final String PREF_FILENAME = "AudioCacheService";
    private static final String PREF_NOTFOUND_PREFIX = "notfound_";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager localBroadcastManager;
    private String currentFileName = "";
    private String savingFileName;
    private String loadingFileName;
    private String pendingLoadFileName = "";
    private long lastSavedTime;
    private long lastModifiedTime;
    private static Map<String, AudioCacheMap> cacheMaps;
    private CacheListener.CacheStateListener externalListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder downloadNotificationBuilder;
    private int activeDownloads;
    private Set<String> pendingDownloads;
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String str, String str2, boolean z) {
            AudioCacheService.this.onFileDeleted(str, str2, z);
        }
    };
    private AudioCacheMap cacheMap = new AudioCacheMap(getCacheCapacity(), deleteListener);
    private CacheListener.CacheStateListener cacheStateListener = new CacheListener.CacheStateListener() {
        @Override
        public final void onStateChanged(String str, CacheItem.CacheState cacheState) {
            AudioCacheService.this.onCacheChanged(str, cacheState);
        }
    };

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app776916.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FILENAME");
                if (stringExtra != null && stringExtra.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.lastSavedTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastCacheSaved(stringExtra);
                    AudioCacheService.this.savingFileName = "";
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
                String stringExtra2 = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FILENAME");
                if (stringExtra2 == null || !stringExtra2.equals(AudioCacheService.this.savingFileName)) {
                    return;
                }
                AudioCacheService.this.broadcastCancelled(stringExtra2);
                AudioCacheService.this.savingFileName = "";
                if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                    AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFileName);
                    AudioCacheService.this.pendingLoadFileName = "";
                    return;
                }
                return;
            }
            if ("com.mivorio.dev641680.app776916.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FILENAME");
                if (stringExtra3 == null || !stringExtra3.equals(AudioCacheService.this.savingFileName)) {
                    return;
                }
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.savingFileName = "";
                if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                    AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFileName);
                    AudioCacheService.this.pendingLoadFileName = "";
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app776916.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FILENAME");
                if (stringExtra == null || stringExtra.length() <= 0) {
                    return;
                }
                if (!intent.getBooleanExtra("com.mivorio.dev641680.app776916.extra.MERGE_AND_DELETE", false)) {
                    if (stringExtra.equals(AudioCacheService.this.currentFileName)) {
                        AudioCacheService.this.switchCurrentCache(stringExtra, true);
                        if (stringExtra.equals(AudioCacheService.this.pendingLoadFileName)) {
                            AudioCacheService.this.pendingLoadFileName = "";
                        }
                        AudioCacheService.this.lastModifiedTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastCacheLoaded(stringExtra);
                        AudioCacheService.this.loadingFileName = "";
                        return;
                    }
                    return;
                }
                // Merge the loaded cache into the current one, then delete its file
                boolean z = false;
                if (stringExtra != null && stringExtra.length() > 0 && !stringExtra.equals(AudioCacheService.this.currentFileName)) {
                    AudioCacheMap cacheMap = AudioCacheService.getCacheMap(stringExtra);
                    if (cacheMap != null) {
                        if (cacheMap != null) {
                            cacheMap.deleteCallback = AudioCacheService.this.deleteListener;
                            cacheMap.stateListener = AudioCacheService.this.cacheStateListener;
                            if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                            }
                            AudioCacheService.this.cacheMap = cacheMap;
                            AudioCacheService.registerCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
                        }
                        File fileStreamPath = AudioCacheService.this.getFileStreamPath(stringExtra);
                        final String absolutePath = fileStreamPath.getAbsolutePath();
                        if (fileStreamPath.exists()) {
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(boolean z2) {
                                    if (z2) {
                                        return;
                                    }
                                    AudioCacheService.this.broadcastError();
                                }
                            }).execute(new String[]{absolutePath});
                        }
                        AudioCacheService.markNotFound(AudioCacheService.this, stringExtra);
                        if (stringExtra != null && stringExtra.length() > 0 && AudioCacheService.cacheMaps != null) {
                            AudioCacheService.cacheMaps.remove(stringExtra);
                        }
                        z = true;
                    }
                }
                if (z) {
                    AudioCacheService.this.lastModifiedTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastCacheLoaded(stringExtra);
                    return;
                }
                return;
            }
            if ("com.mivorio.dev641680.app776916.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FILENAME");
                if (stringExtra2 == null || !stringExtra2.equals(AudioCacheService.this.loadingFileName)) {
                    return;
                }
                AudioCacheService.this.broadcastCancelled(stringExtra2);
                AudioCacheService.this.loadingFileName = "";
            } else if ("com.mivorio.dev641680.app776916.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FILENAME");
                boolean booleanExtra = intent.getBooleanExtra("com.mivorio.dev641680.app776916.extra.MERGE_AND_DELETE", false);
                if (booleanExtra) {
                    AudioCacheService.markNotFound(AudioCacheService.this, stringExtra3);
                } else if (stringExtra3 == null || !stringExtra3.equals(AudioCacheService.this.loadingFileName)) {
                } else {
                    if (!booleanExtra) {
                        AudioCacheService.this.broadcastError();
                    }
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if (!"com.mivorio.dev641680.app776916.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            } else {
                String stringExtra4 = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FILENAME");
                boolean booleanExtra2 = intent.getBooleanExtra("com.mivorio.dev641680.app776916.extra.MERGE_AND_DELETE", false);
                if (!booleanExtra2 && stringExtra4 != null && stringExtra4.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str2;
            String action = intent.getAction();
            String stringExtra = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.AUDIO_CACHE_FILENAME");
            boolean z = stringExtra != null && stringExtra.equals(AudioCacheService.this.currentFileName);
            if ("com.mivorio.dev641680.app776916.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FROM_URI");
                if (stringExtra2 != null && stringExtra2.length() > 0 && (z || AudioCacheService.this.cacheMap.hasItem(stringExtra2))) {
                    String stringExtra3 = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setState(stringExtra2, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(stringExtra2);
                    AudioCacheService.this.broadcastDownloading(stringExtra2, stringExtra3);
                }
            }
            if ("com.mivorio.dev641680.app776916.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String stringExtra4 = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FROM_URI");
                if (stringExtra4 != null && stringExtra4.length() > 0) {
                    if (z || AudioCacheService.this.cacheMap.hasItem(stringExtra4)) {
                        String stringExtra5 = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setCached(stringExtra4, true);
                        AudioCacheService.this.cacheMap.setState(stringExtra4, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev641680.app776916.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev641680.app776916.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException unused) {
                                }
                            }
                        }
                        boolean z2 = z || AudioCacheService.this.isPendingDownload(stringExtra4);
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(stringExtra4);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(stringExtra4, stringExtra5);
                        if (z2) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfModified();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    if (z) {
                        return;
                    }
                    // The download belongs to another cache file: let the updater record it there
                    String stringExtra6 = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.TO_PATH");
                    if (stringExtra == null || stringExtra.isEmpty() || stringExtra4 == null || stringExtra4.isEmpty() || stringExtra6 == null || stringExtra6.isEmpty()) {
                        return;
                    }
                    Intent intent2 = new Intent("com.mivorio.dev641680.app776916.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        intent2.putExtras(intent.getExtras());
                    }
                    intent2.putExtra("com.mivorio.dev641680.app776916.extra.AUDIO_CACHE_FILENAME", stringExtra);
                    intent2.putExtra("com.mivorio.dev641680.app776916.extra.KEY", stringExtra4);
                    intent2.putExtra("com.mivorio.dev641680.app776916.extra.PATH", stringExtra6);
                    ContextCompat.startForegroundService(AudioCacheService.this, intent2);
                }
            } else if ("com.mivorio.dev641680.app776916.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String stringExtra7 = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FROM_URI");
                if (stringExtra7 == null || stringExtra7.length() <= 0) {
                    return;
                }
                if (z || AudioCacheService.this.cacheMap.hasItem(stringExtra7)) {
                    long longExtra = intent.getLongExtra("com.mivorio.dev641680.app776916.extra.PROGRESS_BYTES", 0L);
                    long longExtra2 = intent.getLongExtra("com.mivorio.dev641680.app776916.extra.TOTAL_BYTES", 0L);
                    String stringExtra8 = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.TO_PATH");
                    if (stringExtra8 != null) {
                        int lastIndexOf = stringExtra8.lastIndexOf(47);
                        if (lastIndexOf < 0) {
                            lastIndexOf = stringExtra8.lastIndexOf('\\');
                        }
                        str2 = lastIndexOf >= 0 ? stringExtra8.substring(lastIndexOf + 1) : stringExtra8;
                    } else {
                        str2 = "";
                    }
                    Notification build = AudioCacheService.this.getDownloadNotificationBuilder().setContentText(str2).setProgress((int) longExtra2, (int) longExtra, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, build);
                }
            } else if ("com.mivorio.dev641680.app776916.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String stringExtra9 = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FROM_URI");
                if (stringExtra9 == null || stringExtra9.length() <= 0 || (!z && !AudioCacheService.this.cacheMap.hasItem(stringExtra9))) {
                    return;
                }
                AudioCacheService.this.cacheMap.setState(stringExtra9, CacheItem.CacheState.CANCELLED);
                if (!z && !AudioCacheService.this.isPendingDownload(stringExtra9)) {
                    return;
                }
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(stringExtra9);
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
                String stringExtra10 = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FROM_URI");
                if (stringExtra10 == null || stringExtra10.length() <= 0) {
                    return;
                }
                if (!z && !AudioCacheService.this.cacheMap.hasItem(stringExtra10)) {
                    return;
                }
                AudioCacheService.this.cacheMap.setState(stringExtra10, CacheItem.CacheState.ERROR);
                String stringExtra11 = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.ERROR_MESSAGE");
                if (stringExtra11 != null && stringExtra11.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(BROADCAST_ACTION_ERROR);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.mivorio.dev641680.app776916.extra.FILE", stringExtra11);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    AudioCacheService.this.broadcastError();
                }
                if (!z && !AudioCacheService.this.isPendingDownload(stringExtra10)) {
                    return;
                }
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(stringExtra10);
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

    private void addPendingDownload(String str) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(str);
    }

    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (this.downloadNotificationBuilder == null) {
            this.downloadNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.downloadNotificationBuilder;
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPendingDownload;
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app776916.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.KEY");
                if (stringExtra == null || stringExtra.length() <= 0) {
                    return;
                }
                String stringExtra2 = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.PATH");
                if (intent.getBooleanExtra("com.mivorio.dev641680.app776916.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev641680.app776916.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException unused) {
                        }
                    }
                }
                if (AudioCacheService.this.isPendingDownload(stringExtra)) {
                    isPendingDownload = true;
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(stringExtra);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                } else {
                    isPendingDownload = false;
                }
                AudioCacheService.this.broadcastDownloaded(stringExtra, stringExtra2);
                if (isPendingDownload) {
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads > 0) {
                        return;
                    }
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.saveIfModified();
                    AudioCacheService.this.stopForeground(true);
                }
            } else if ("com.mivorio.dev641680.app776916.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.KEY");
                if (stringExtra3 != null && stringExtra3.length() > 0 && AudioCacheService.this.isPendingDownload(stringExtra3)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(stringExtra3);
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
                String stringExtra4 = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.KEY");
                if (stringExtra4 == null || stringExtra4.length() <= 0 || !AudioCacheService.this.isPendingDownload(stringExtra4)) {
                    return;
                }
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(stringExtra4);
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

    private void onFileDeleted(final String str, final String str2, boolean z) {
        if (z) {
            broadcastDeleted(str, str2);
        } else {
            broadcastErrorForFile(str, getString(R.string.unable_to_delete_file, new Object[]{str2}));
        }
    }

    private void onCacheChanged(String str, CacheItem.CacheState cacheState) {
        this.lastModifiedTime = System.currentTimeMillis();
        broadcastCacheStatusChange(str, cacheState);
        if (this.externalListener != null) {
            this.externalListener.onStateChanged(str, cacheState);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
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
    public int onStartCommand(Intent intent, int i, int i2) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            return START_NOT_STICKY;
        }
        if (action.equals(ACTION_SAVE_CACHE)) {
            String stringExtra = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FILENAME");
            if ((stringExtra == null || stringExtra.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                stringExtra = this.currentFileName;
            }
            if (!intent.getBooleanExtra("com.mivorio.dev641680.app776916.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(stringExtra);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String stringExtra2 = intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FILENAME");
            if ((stringExtra2 == null || stringExtra2.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                stringExtra2 = this.currentFileName;
            }
            startLoader(stringExtra2);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else {
            if (action.equals(ACTION_DOWNLOAD)) {
                startDownload(intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev641680.app776916.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev641680.app776916.extra.AUTOPLAY", false), intent.getParcelableExtra("com.mivorio.dev641680.app776916.extra.AUTOPLAY_INTENT"));
            } else if (action.equals(ACTION_DELETE)) {
                deleteCachedFile(intent.getStringExtra("com.mivorio.dev641680.app776916.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    private void startDownloadForeground(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveIfModified() {
        if (hasUnsavedChanges()) {
            startSaver(this.currentFileName, this.cacheMap);
        }
    }

    private void saveCache(String str) {
        startSaver(str, this.cacheMap);
    }

    private void startSaver(String str, AudioCacheMap audioCacheMap) {
        if (str == null || str.length() <= 0 || audioCacheMap == null || str.equals(this.savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(str, audioCacheMap);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.FILENAME", str);
        this.savingFileName = str;
        ContextCompat.startForegroundService(this, intent);
    }

    final void startLoader(String str) {
        if (str == null || str.length() <= 0 || str.equals(this.loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.FILENAME", str);
        this.loadingFileName = str;
        startService(intent);
        if (str.equals(this.pendingLoadFileName)) {
            this.pendingLoadFileName = "";
        }
    }

    public static void registerCacheMap(String str, AudioCacheMap audioCacheMap) {
        if (str == null || str.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (audioCacheMap != null) {
            cacheMaps.put(str, audioCacheMap);
        } else {
            cacheMaps.remove(str);
        }
    }

    public static AudioCacheMap getCacheMap(String str) {
        if (str == null || str.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(str);
    }

    public final void mergeAndDeleteCache(String str) {
        boolean z;
        if (str.length() > 0) {
            if (str.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    z = sharedPreferences.getBoolean(PREF_NOTFOUND_PREFIX + str, false);
                } else {
                    z = false;
                }
            } else {
                z = false;
            }
            if (z || str.equals(this.currentFileName)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev641680.app776916.extra.FILENAME", str);
            intent.putExtra("com.mivorio.dev641680.app776916.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    private void switchCurrentCache(String str, boolean z) {
        AudioCacheMap cacheMap = getCacheMap(str);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(getCacheCapacity(), this.deleteListener);
            this.cacheMap.stateListener = this.cacheStateListener;
            registerCacheMap(str, this.cacheMap);
            startLoader(str);
        } else {
            cacheMap.deleteCallback = this.deleteListener;
            cacheMap.stateListener = this.cacheStateListener;
            if (z && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        this.currentFileName = str;
    }

    public final void changeCurrentFile(String str) {
        if (str.length() > 0) {
            if (this.cacheMap != null) {
                if (str.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    switchCurrentCache(str, true);
                    return;
                }
                registerCacheMap(this.currentFileName, this.cacheMap);
                saveCache(this.currentFileName);
            }
            switchCurrentCache(str, false);
        }
    }

    private boolean hasUnsavedChanges() {
        return this.lastModifiedTime > this.lastSavedTime;
    }

    final boolean isPendingDownload(String str) {
        return this.pendingDownloads != null && str != null && this.pendingDownloads.contains(str);
    }

    public final boolean queueDownload(String str) {
        return startDownload(str, false, false, null);
    }

    public final boolean startDownload(String str, boolean z, boolean z2, PendingIntent pendingIntent) {
        if (isPendingDownload(str)) {
            return true;
        }
        if (this.cacheMap != null && str != null && str.length() > 0) {
            if (!z && this.cacheMap.isCached(str)) {
                String path = this.cacheMap.getPath(str);
                if (new File(path).exists()) {
                    this.cacheMap.setState(str, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(str, path);
                    return true;
                }
            }
            if (CachePolicy.isStorageWritable()) {
                startDownloadForeground(getDownloadNotificationBuilder().setContentText("").build());
                this.cacheMap.setState(str, CacheItem.CacheState.QUEUED);
                new File(this.cacheMap.getDirectory()).mkdirs();
                String fileName = this.cacheMap.generateFileName(str);
                this.cacheMap.setFileName(str, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev641680.app776916.extra.FROM_URI", str);
                intent.putExtra("com.mivorio.dev641680.app776916.extra.TO_PATH", this.cacheMap.getPath(str));
                intent.putExtra("com.mivorio.dev641680.app776916.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev641680.app776916.extra.AUTOPLAY", z2);
                intent.putExtra("com.mivorio.dev641680.app776916.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                intent.putExtra("com.mivorio.dev641680.app776916.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.mivorio.dev641680.app776916.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.mivorio.dev641680.app776916.extra.OVERWRITE", false);
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev641680.app776916.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
                startService(intent);
                addPendingDownload(str);
                return true;
            }
            return false;
        }
        return false;
    }

    public final void cancelDownload(String str) {
        if (this.cacheMap == null || str == null || str.length() <= 0) {
            return;
        }
        CacheItem.CacheState state = this.cacheMap.getState(str);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev641680.app776916.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev641680.app776916.extra.FROM_URI", str);
            intent.putExtra("com.mivorio.dev641680.app776916.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev641680.app776916.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            startService(intent);
        }
    }

    public final boolean deleteCachedFile(final String str) {
        if (this.cacheMap != null && str != null && str.length() > 0 && CachePolicy.isStorageWritable() && this.cacheMap.isCached(str)) {
            final String path = this.cacheMap.getPath(str);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean z) {
                            if (z) {
                                AudioCacheService.this.cacheMap.setCached(str, false);
                                AudioCacheService.this.cacheMap.setState(str, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(str, path);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorForFile(str, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{path}));
                        }
                    }).execute(new String[]{path});
                } else {
                    this.cacheMap.setCached(str, false);
                    this.cacheMap.setState(str, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final String getCacheDirectory() {
        return this.cacheMap != null ? this.cacheMap.getDirectory() : "";
    }

    public final CacheItem getCacheItem(String str) {
        return this.cacheMap != null ? this.cacheMap.getItem(str) : CacheItem.empty();
    }

    public final boolean hasItem(String str) {
        if (this.cacheMap != null) {
            return this.cacheMap.hasItem(str);
        }
        return false;
    }

    public final boolean isInCache(String str) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(str);
        }
        return false;
    }

    public final void setItemFlag(String str, boolean z) {
        if (this.cacheMap != null) {
            this.cacheMap.setCached(str, z);
        }
    }

    public final void setItemValue(String str, int i) {
        if (this.cacheMap != null) {
            this.cacheMap.setValue(str, i);
        }
    }

    public final void setItemState(String str, CacheItem.CacheState cacheState) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(str, cacheState);
        }
    }

    public final void setItemStateAt(String str, int i, CacheItem.CacheState cacheState) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(str, i, cacheState);
        }
    }

    public final String getItemPath(String str) {
        return this.cacheMap != null ? this.cacheMap.getPath(str) : "";
    }

    public final String getItemTempPath(String str) {
        return this.cacheMap != null ? this.cacheMap.getTempPath(str) : "";
    }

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

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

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

    static int getCacheCapacity() {
        return 1024;
    }

    final void broadcastDownloading(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.FROM_URI", str);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.TO_PATH", str2);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.FROM_URI", str);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.TO_PATH", str2);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.FROM_URI", str);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.TO_PATH", str2);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCacheLoaded(String str) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.FILENAME", str);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCacheSaved(String str) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.FILENAME", str);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCacheStatusChange(String str, CacheItem.CacheState cacheState) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.STATUS", cacheState.name());
        intent.putExtra("com.mivorio.dev641680.app776916.extra.FILE", str);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String str) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.FILENAME", str);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.FROM_URI", str);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.TO_PATH", str2);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorForFile(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.ERROR_MESSAGE", str2);
        intent.putExtra("com.mivorio.dev641680.app776916.extra.FILE", str);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private static void markNotFound(Context context, String str) {
        if (str == null || str.length() <= 0) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putBoolean(PREF_NOTFOUND_PREFIX + str, true);
                edit.apply();
            }
        }
    }
}
