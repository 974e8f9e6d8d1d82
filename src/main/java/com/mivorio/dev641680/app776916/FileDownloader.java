/*
 * Downloads one file per request and reports each step by local broadcast. The CANCEL record is
 * written in onStartCommand, on the main thread, as soon as the intent arrives, before the request
 * reaches the queue. Requests are handled one at a time in onHandleIntent on the worker thread, so
 * the cancel times live in a ConcurrentHashMap that both threads share. For each download,
 * onHandleIntent checks the extras and the cancel record, then either reports the existing file or
 * fetches the URL into the temporary file through copy, which checks for cancellation as it reads.
 * Every broadcast copies all extras of the request, so receivers can tell which download it is
 * about.
 */
package com.mivorio.dev641680.app776916;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file into a temporary file beside its path, then renames it, one download at a time. Broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the extras it was started with.
 */
public class FileDownloader extends IntentService {
    /**
     * A CANCEL intent carries the FROM_URI extra and may carry TIMESTAMP; without a timestamp, the
     * time of arrival is used.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev641680.app776916.FileDownloader.action.CANCEL";
    public static final String BROADCAST_ACTION_DOWNLOADING = "com.mivorio.dev641680.app776916.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ACTION_PROGRESS = "com.mivorio.dev641680.app776916.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ACTION_DOWNLOADED = "com.mivorio.dev641680.app776916.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ACTION_CANCELLED = "com.mivorio.dev641680.app776916.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev641680.app776916.FileDownloader.broadcast.ERROR";
    /**
     * An Accept header to send, a list of lower-case MIME types to refuse, and the cache file
     * name; these are copied into every broadcast like any other extra.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev641680.app776916.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev641680.app776916.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev641680.app776916.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Added only to PROGRESS broadcasts: bytes written so far, and the Content-Length, or 0 when
     * the server sends none.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev641680.app776916.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev641680.app776916.extra.TOTAL_BYTES";
    /** The least time between two PROGRESS broadcasts of a download. */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** When each uri was last cancelled: downloads of it started (TIMESTAMP) no later are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        // The name given to the worker thread of the IntentService.
        super("FileDownloader");
    }

    /** Where a download to the path is written before it is complete. */
    static String tempPathFor(String path) {
        // For example, "/cache/a.mp3" is written first to "/cache/a.mp3.part".
        return path + ".part";
    }

    /** Records a CANCEL at once, so the running download of its uri stops, and a queued one is skipped. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the queue, so a cancel takes effect even while an earlier download is
        // still running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null)
                cancelTimes.put(uri, intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // CANCEL intents are queued too, and onHandleIntent returns at once for them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already recorded in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A request without a timestamp gets 0, so any cancel ever recorded for its URI skips it.
        long timestamp = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0L);
        if (uri == null || uri.length() == 0 || path == null || path.length() == 0) {
            broadcastError(intent, "No file to download");
            return;
        }
        // A cancel that arrived while this request waited in the queue skips it without
        // connecting.
        if (isCancelled(uri, timestamp)) {
            broadcast(intent, BROADCAST_ACTION_CANCELLED);
            return;
        }
        // Without OVERWRITE, a file already at the path is taken as the download
        if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && new File(path).exists()) {
            broadcast(intent, BROADCAST_ACTION_DOWNLOADED);
            return;
        }
        // Sent before the connection opens, so it also precedes errors that come from the network.
        broadcast(intent, BROADCAST_ACTION_DOWNLOADING);
        File temp = new File(tempPathFor(path));
        HttpURLConnection connection = null;
        try {
            // A URL that is not http or https fails this cast with a RuntimeException, which the
            // catch below reports as ERROR.
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);
            int status = connection.getResponseCode();
            // Any status outside 2xx, for example 304 or 404, is an error; no redirect is followed
            // by hand.
            if (status < 200 || status >= 300) {
                broadcastError(intent, "HTTP " + status + " " + uri);
                return;
            }
            String mimeType = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (mimeType != null && unacceptable != null) {
                int semicolon = mimeType.indexOf(';');
                // Parameters are stripped and the case is lowered, so "Audio/MPEG; charset=x" is
                // compared as "audio/mpeg".
                mimeType = (semicolon >= 0 ? mimeType.substring(0, semicolon) : mimeType).trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    broadcastError(intent, "Unacceptable content type " + mimeType + " " + uri);
                    return;
                }
            }
            // getContentLength returns -1 when the length is unknown, which becomes 0 here.
            long total = Math.max(connection.getContentLength(), 0);
            // The partial temporary file is removed, so a cancelled download leaves nothing at
            // either path.
            if (!copy(intent, connection.getInputStream(), temp, uri, timestamp, total)) {
                temp.delete();
                broadcast(intent, BROADCAST_ACTION_CANCELLED);
                return;
            }
            File file = new File(path);
            // Removes any file already at the path, for example under OVERWRITE, before the
            // temporary file is renamed to it.
            file.delete();
            if (!temp.renameTo(file)) {
                temp.delete();
                broadcastError(intent, "Unable to write " + path);
                return;
            }
            broadcast(intent, BROADCAST_ACTION_DOWNLOADED);
        } catch (IOException | RuntimeException e) {
            // The finally block below also disconnects on this path and after every early return.
            temp.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** Copies the response to the temporary file with PROGRESS broadcasts; false when the download is cancelled. */
    private boolean copy(Intent intent, InputStream in, File temp, String uri, long timestamp, long total) throws IOException {
        // Creates the cache folder if it does not exist, so the first download into it can open
        // the file.
        File folder = temp.getParentFile();
        if (folder != null)
            folder.mkdirs();
        OutputStream out = new FileOutputStream(temp);
        try {
            // The buffer holds 16 KB, so each read copies at most 16384 bytes.
            byte[] buffer = new byte[16384];
            long progress = 0;
            // Starting from 0 makes the first chunk always broadcast; chunks at 0, 100 and 260 ms
            // give broadcasts at 0 and 260 ms.
            long lastProgressTime = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked before writing, so a chunk read after a cancel is never written.
                if (isCancelled(uri, timestamp))
                    return false;
                out.write(buffer, 0, count);
                progress += count;
                long now = System.currentTimeMillis();
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                    lastProgressTime = now;
                    Intent broadcast = newBroadcast(intent, BROADCAST_ACTION_PROGRESS);
                    broadcast.putExtra(EXTRA_PROGRESS_BYTES, progress);
                    broadcast.putExtra(EXTRA_TOTAL_BYTES, total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
                }
            }
            // Catches a cancel that arrives after the last chunk, so the file is not renamed into
            // place.
            return !isCancelled(uri, timestamp);
        } finally {
            // This method owns both streams and closes them on every path, including a cancel.
            out.close();
            in.close();
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // The comparison is inclusive, so a cancel stamped with the same time as the request also
        // cancels it.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private Intent newBroadcast(Intent intent, String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the request, such as FROM_URI and TO_PATH, are carried so that receivers
        // can match the broadcast to a track.
        broadcast.putExtras(intent);
        return broadcast;
    }

    private void broadcast(Intent intent, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(intent, action));
    }

    private void broadcastError(Intent intent, String message) {
        Intent broadcast = newBroadcast(intent, BROADCAST_ACTION_ERROR);
        // The message is either the reason built here or the exception's toString.
        broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
