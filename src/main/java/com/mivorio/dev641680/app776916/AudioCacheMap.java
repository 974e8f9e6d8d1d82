package com.mivorio.dev641680.app776916;

import android.content.Context;
import android.os.Environment;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by key (the track's uri), at most its capacity of them: when it is full, the least
 * recently used item (read or written by key) is dropped and its file deleted. Safe to use from any thread.
 */
public class AudioCacheMap {

    /** Told when the file of a dropped item has been deleted, or could not be. */
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean deleted);
    }

    /** A map that holds nothing: an item put in it is dropped at once. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String DIRECTORY = "Android/data/com.mivorio.dev641680.app776916/files/audio_cache";

    public volatile DeleteCallback deleteCallback;
    /** Told of each change to an item (its state, flag, file name or value), with the item's state. */
    public volatile CacheListener.CacheStateListener stateListener;

    private final int capacity;
    /**
     * Access order (the third argument) makes get and put move an entry to the end. Iteration
     * therefore runs from least to most recently used, and the eldest entry is the least recently
     * used one.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteCallback callback) {
        this.capacity = capacity;
        this.deleteCallback = callback;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. For example, with capacity 2, putting a third key drops the
                // older of the other two and deletes its file.
                if (size() <= AudioCacheMap.this.capacity)
                    return false;
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Folds the other map's items into this one: their states, files and values win where they have one. The state
     * listener is told of each item added or changed.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        // The snapshot is taken under the other map's lock before this one is taken. The two locks
        // are therefore never held together, even when two maps merge into each other.
        Map<String, CacheItem> theirs = other.snapshot();
        Map<String, CacheItem.CacheState> changed = new LinkedHashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                // Checked before itemFor, which adds the key.
                boolean added = !items.containsKey(entry.getKey());
                CacheItem item = itemFor(entry.getKey());
                CacheItem was = item.copy();
                CacheItem their = entry.getValue();
                // NONE, an empty file name and a value of 0 mean that theirs has no value, so they
                // never overwrite ours.
                if (their.state != CacheItem.CacheState.NONE)
                    item.state = their.state;
                if (their.fileName.length() > 0) {
                    item.fileName = their.fileName;
                    // The cached flag goes with the file name and is taken only when theirs has a
                    // file.
                    item.cached = their.cached;
                }
                if (their.value != 0)
                    item.value = their.value;
                if (added || item.cached != was.cached || item.state != was.state || !item.fileName.equals(was.fileName)
                        || item.value != was.value)
                    changed.put(entry.getKey(), item.state);
            }
        }
        // Listeners are told only after the lock is released, so they never run while the map is
        // locked.
        CacheListener.CacheStateListener listener = stateListener;
        if (listener != null) {
            for (Map.Entry<String, CacheItem.CacheState> entry : changed.entrySet())
                listener.onStateChanged(entry.getKey(), entry.getValue());
        }
    }

    /**
     * containsKey does not count as a use and leaves the order unchanged.
     */
    public synchronized boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        // get on an access-ordered map counts as a use, so this query, getItem and getState all
        // move the key to the most recently used end.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.cached;
    }

    /** A copy of the key's item, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    /** The key's state; NONE when there is no item. */
    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    // The setters add an item for a key the map does not hold yet.

    public void setState(String key, CacheItem.CacheState state) {
        change(key, null, null, state, null);
    }

    public void setState(String key, int value, CacheItem.CacheState state) {
        change(key, null, value, state, null);
    }

    public void setCached(String key, boolean cached) {
        change(key, cached, null, null, null);
    }

    public void setValue(String key, int value) {
        change(key, null, value, null, null);
    }

    public void setFileName(String key, String fileName) {
        change(key, null, null, null, fileName);
    }

    /** The folder of the cached files, on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /**
     * A file name for the key's download: the URL's file name made safe, the key's hash and the URL's extension,
     * such as "song_1a2b3c4.mp3".
     */
    public String generateFileName(String key) {
        String name = key != null ? key : "";
        int end = name.length();
        if (name.indexOf('?') >= 0)
            end = name.indexOf('?');
        if (name.indexOf('#') >= 0 && name.indexOf('#') < end)
            end = name.indexOf('#');
        // When end is 0 (the key starts with '?' or '#'), lastIndexOf returns -1 and the name is
        // empty.
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end);
        String extension = "";
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            extension = safeName(name.substring(dot + 1), 8);
            name = name.substring(0, dot);
        }
        String base = safeName(name, 40);
        // For example, a name such as ".mp3" or a key ending in '/'.
        if (base.length() == 0)
            base = "audio";
        // The hash keeps apart two keys with the same file name. A negative hash gives eight
        // unsigned hex digits, so -1 gives "ffffffff".
        base += "_" + Integer.toHexString(key != null ? key.hashCode() : 0);
        return extension.length() > 0 ? base + "." + extension : base;
    }

    /**
     * The path of a key's file (the file its download gets if it has none yet) when name is a key in the map;
     * otherwise the path of name taken as a file name in the cache directory.
     */
    public synchronized String getPath(String name) {
        if (name == null)
            return "";
        CacheItem item = items.get(name);
        String fileName = name;
        if (item != null)
            fileName = item.fileName.length() > 0 ? item.fileName : generateFileName(name);
        return new File(getDirectory(), fileName).getPath();
    }

    /** Where the download of getPath(name) is written before it is complete. */
    public String getTempPath(String name) {
        return FileDownloader.tempPathFor(getPath(name));
    }

    /** Reads the map saved under the file name in the app's files folder; FileNotFoundException when there is none. */
    static AudioCacheMap readFrom(Context context, String fileName, int capacity) throws IOException {
        byte[] data;
        // All reads and writes of map files share the class lock, so a load and a save never
        // overlap.
        synchronized (AudioCacheMap.class) {
            data = new AtomicFile(context.getFileStreamPath(fileName)).readFully();
        }
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            // itemFor requires the caller to hold the map's lock.
            synchronized (map) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    // Items are put in file order, from the least recently used, which restores
                    // the order. If the file holds more items than capacity, the earliest are
                    // dropped and their files deleted.
                    CacheItem item = map.itemFor(json.getString("key"));
                    item.cached = json.optBoolean("cached");
                    // A missing or unknown state name reads as NONE.
                    item.state = stateOf(json.optString("state"));
                    item.fileName = json.optString("fileName");
                    item.value = json.optInt("value");
                }
            }
        } catch (JSONException e) {
            // A corrupt file is reported like any other read error.
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Saves the map under the file name in the app's files folder, as a JSON array of its items from the least
     * recently used: {"key", "cached", "state", "fileName", "value"}. The old file is kept until the new one is whole.
     */
    void writeTo(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Builds from a snapshot, so the map is not locked while the JSON is built or the file
            // is written.
            for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject json = new JSONObject();
                json.put("key", entry.getKey());
                json.put("cached", item.cached);
                json.put("state", item.state.name());
                json.put("fileName", item.fileName);
                json.put("value", item.value);
                array.put(json);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Encoded before the class lock is taken, so only the file write runs under it.
        byte[] data = array.toString().getBytes("UTF-8");
        synchronized (AudioCacheMap.class) {
            AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
            FileOutputStream out = file.startWrite();
            try {
                out.write(data);
                file.finishWrite(out);
            } catch (IOException e) {
                // Discards the partial new file, and the old file stays in place.
                file.failWrite(out);
                throw e;
            }
        }
    }

    /** Copies of the items, from the least recently used. */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            copy.put(entry.getKey(), entry.getValue().copy());
        return copy;
    }

    /** The key's item, added if the map does not hold it; the caller holds the lock. */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // When the map is full, this put may drop the least recently used item.
            items.put(key, item);
        }
        return item;
    }

    /** Applies the non-null fields to the key's item and tells the state listener if the item changed. */
    private void change(String key, Boolean cached, Integer value, CacheItem.CacheState state, String fileName) {
        if (key == null)
            return;
        boolean changed;
        CacheItem.CacheState newState;
        synchronized (this) {
            // A new key counts as a change even when every field is null.
            changed = !items.containsKey(key);
            CacheItem item = itemFor(key);
            if (cached != null && item.cached != cached) {
                item.cached = cached;
                changed = true;
            }
            // The boxed arguments are unboxed for these compares, so an equal value is not a
            // change.
            if (value != null && item.value != value) {
                item.value = value;
                changed = true;
            }
            if (state != null && item.state != state) {
                item.state = state;
                changed = true;
            }
            if (fileName != null && !fileName.equals(item.fileName)) {
                item.fileName = fileName;
                changed = true;
            }
            // Read under the lock, so the listener gets the state this call left.
            newState = item.state;
        }
        CacheListener.CacheStateListener listener = stateListener;
        if (changed && listener != null)
            listener.onStateChanged(key, newState);
    }

    /** Deletes the file of a dropped item, if it has one, then tells the delete callback. */
    private void deleteFile(final String key, CacheItem item) {
        // An item with no file, or whose file is already gone, is dropped without telling the
        // callback.
        if (item.fileName.length() == 0)
            return;
        final String path = new File(getDirectory(), item.fileName).getPath();
        if (!new File(path).exists())
            return;
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onResult(boolean deleted) {
                // Read when the delete has finished, so a callback set after the item was dropped
                // is the one told.
                DeleteCallback callback = deleteCallback;
                if (callback != null)
                    callback.onDeleted(key, path, deleted);
            }
        }).execute(path);
    }

    /** Replaces characters other than letters, digits, '-' and '_' with '_', and cuts to the length. */
    private static String safeName(String name, int maxLength) {
        StringBuilder safe = new StringBuilder();
        for (int i = 0; i < name.length() && safe.length() < maxLength; i++) {
            char c = name.charAt(i);
            // Only ASCII letters pass. An accented letter, for example, becomes '_'.
            boolean allowed = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_';
            safe.append(allowed ? c : '_');
        }
        return safe.toString();
    }

    private static CacheItem.CacheState stateOf(String name) {
        // The compare is case-sensitive and must match the name that writeTo stores.
        for (CacheItem.CacheState state : CacheItem.CacheState.values()) {
            if (state.name().equals(name))
                return state;
        }
        return CacheItem.CacheState.NONE;
    }
}
