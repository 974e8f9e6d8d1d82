/*
 * Holds a station's tracks in order, together with the current index, the play position and the
 * repeat and shuffle modes, which next and previous use to choose the track that follows. Playlist
 * instances are made only by PlaylistBuilder. The builder collects tracks from parallel string
 * arrays and expands any .m3u or .pls file, read from a URL or from the assets, into its entries.
 * It keeps a volatile LoaderState, so another thread can cancel it while it runs. PlaylistFile
 * saves a playlist as JSON in the app's private files and reads it back through a builder; the
 * builder reuses PlaylistFile's LoaderState.
 */
package com.mivorio.dev641680.app776916;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A station's tracks, the current one and the play modes.
 */
public class Playlist {

    /**
     * ONE_TRACK matters only when a track ends by itself. ALL_TRACKS also lets previous wrap from
     * the first track to the last.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Whether the user moves to another track or the end of a track does. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** A playlist whose tracks follow each other by themselves; without it playback stops after each track. */
    public enum PlaylistAutoMode { AUTOMATIC }

    private static final String TAG = "Playlist";
    /**
     * One generator is shared by all playlists for shuffle picks.
     */
    private static final Random random = new Random();

    public String id;
    public String title;
    /** The assets folder of the tracks that are assets; without one an asset's uri is its whole path. */
    public String folder;
    public String description;
    public String imageUrl;
    public String link;
    public String author;
    public PlaylistAutoMode autoMode;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Neither the builder nor the JSON file sets this, so every built or read playlist starts as
     * Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** The current track, or -1. */
    public int currentIndex = -1;
    /** The play position in the current track, in milliseconds. */
    public int position;

    /**
     * A private copy of the builder's list; no method here adds or removes tracks.
     */
    private final List<AudioItem> items;

    private Playlist(List<AudioItem> items) {
        this.items = new ArrayList<>(items);
    }

    /** Whether a station's tracks hold a playlist file (.m3u or .pls) to expand into its entries. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Only the file names are checked; the type array plays no part.
        for (String file : context.getResources().getStringArray(filesResId)) {
            if (isPlaylistFile(file))
                return true;
        }
        return false;
    }

    static boolean isPlaylistFile(String file) {
        String name = file.toLowerCase();
        int query = name.indexOf('?');
        if (query >= 0)
            name = name.substring(0, query);
        return name.endsWith(".m3u") || name.endsWith(".pls");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The key of a track: its uri. */
    public String getKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index out of range clears the current track; setCurrentIndex(5) on three tracks gives
        // -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, even when there is no current track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so among duplicate tracks the earliest one wins.
            if (AudioItem.areSame(items.get(i), item))
                return i;
        }
        return -1;
    }

    public int indexOfKey(String key) {
        for (int i = 0; i < items.size(); i++) {
            // Compares URIs exactly, so this finds the first track whose key, from getKey, is the
            // given one.
            if (items.get(i).uri.equals(key))
                return i;
        }
        return -1;
    }

    /** Whether the other is this station's playlist, maybe in another version. */
    public boolean isSameAs(Playlist other) {
        // Playlists without an id are never the same as anything, not even themselves.
        return other != null && id != null && id.equals(other.id);
    }

    /** Whether the other is the same playlist with the same tracks. */
    public boolean isEqual(Object other) {
        if (other == this)
            return true;
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other))
            return false;
        Playlist playlist = (Playlist) other;
        // Tracks are compared in order, so the same tracks in another order are not equal.
        if (playlist.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), playlist.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Moves to the next track under the repeat and shuffle modes.
     * @return The new current index, or -1 when the end of the playlist stops an automatic advance
     */
    public int next(AdvanceMode mode) {
        int count = items.size();
        if (count == 0)
            return -1;

        boolean automatic = mode == AdvanceMode.AUTOMATIC;
        // Repeating one track keeps the index without moving. Without a current track, the code
        // falls through and picks one.
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return currentIndex;

        int index;
        // With a single track, shuffle falls back to the sequential branch, which repeats that
        // track or ends.
        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            // Any track but the current one
            index = random.nextInt(currentIndex < 0 ? count : count - 1);
            if (currentIndex >= 0 && index >= currentIndex)
                index++;
        }
        else {
            index = currentIndex + 1;
            if (index >= count) {
                // At the last track, only an automatic advance with repeat OFF stops, and
                // currentIndex stays put; a manual advance always wraps to 0.
                if (automatic && repeatMode == RepeatMode.OFF)
                    return -1;
                index = 0;
            }
        }

        currentIndex = index;
        return index;
    }

    /** Moves to the track before; the first track goes to the last only when repeating all. */
    public int previous() {
        if (items.isEmpty())
            return -1;

        int index = currentIndex - 1;
        // Shuffle plays no part here. From index 0, or with no current track, the result is the
        // last track under ALL_TRACKS and track 0 otherwise.
        if (index < 0)
            index = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;

        currentIndex = index;
        return index;
    }

    /**
     * Builds a playlist from a station's track arrays, expanding the tracks that are playlist files.
     */
    public static class PlaylistBuilder {
        private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");
        private static final Pattern KEY_VALUE = Pattern.compile("\\w+=.*");

        /** The application, to read playlist files from the assets when expanding in the background. */
        private static Context appContext;

        public String id;
        public String title;
        public String folder;
        public String description;
        public String imageUrl;
        public String link;
        public String author;
        public PlaylistAutoMode autoMode;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public int currentIndex = -1;
        public int position;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so cancel() from another thread stops the loops in addTracks and addEntries.
         */
        private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;

        public PlaylistBuilder(Context context) {
            appContext = context.getApplicationContext();
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                                         int descriptionsResId, int typesResId) {
            // Sets the shared application context that addEntries uses to open asset playlists.
            appContext = context.getApplicationContext();
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /** Adds the tracks; a playlist file gives its entries, each of the track's type. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistFile.LoaderState.RUNNING;
            try {
                // A cancel stops before the next file but keeps the tracks already added, and
                // build still returns them.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.fromName(valueAt(types, i));
                    if (isPlaylistFile(files[i]))
                        addEntries(files[i], valueAt(descriptions, i), type);
                    else
                        items.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i), type));
                }
                if (!isCancelled())
                    state = PlaylistFile.LoaderState.DONE;
            } catch (IOException e) {
                Log.w(TAG, "Unable to expand the playlist " + id, e);
                // A playlist file that cannot be read leaves ERROR, and build then returns null.
                state = PlaylistFile.LoaderState.ERROR;
            }
            return this;
        }

        private static String valueAt(String[] values, int index) {
            // Shorter arrays yield "": with three files and two titles, the third track's title is
            // "".
            return index < values.length ? values[index] : "";
        }

        // Reads an .m3u or .pls file, a URL or an asset; relative entries are taken from beside it
        private void addEntries(String file, String description, AudioItem.Type type) throws IOException {
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            InputStream in;
            if (remote)
                in = new URL(file).openStream();
            else
                in = appContext.getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + file : file);

            // Keyed by entry number, so .pls entries come out in numeric order whatever the line
            // order; File2 before File1 still gives 1, 2.
            Map<Integer, String[]> entries = new TreeMap<>();
            String entryTitle = null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                    line = line.trim();
                    Matcher pls = PLS_ENTRY.matcher(line);
                    if (pls.matches()) {
                        Integer number = Integer.valueOf(pls.group(2));
                        if (!entries.containsKey(number))
                            entries.put(number, new String[2]);
                        // Slot 0 holds the file and slot 1 the title, so File and Title lines with
                        // the same number fill one entry.
                        entries.get(number)[pls.group(1).equalsIgnoreCase("file") ? 0 : 1] = pls.group(3);
                    }
                    else if (line.startsWith("#EXTINF:")) {
                        // "#EXTINF:180,Artist - Song" gives "Artist - Song". Without a comma,
                        // indexOf gives -1, so the whole line is kept.
                        entryTitle = line.substring(line.indexOf(',') + 1);
                    }
                    else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
                            && !KEY_VALUE.matcher(line).matches()) {
                        // An .m3u entry is numbered after the entries so far, takes the title of
                        // the #EXTINF line before it, and clears that title so it is not used
                        // again.
                        entries.put(entries.size() + 1, new String[]{line, entryTitle});
                        entryTitle = null;
                    }
                }
            } finally {
                reader.close();
            }

            for (String[] entry : entries.values()) {
                String uri = entry[0];
                // A .pls Title with no matching File has no URI and is dropped.
                if (uri == null)
                    continue;
                if (remote)
                    uri = new URL(new URL(file), uri).toString();
                else if (!uri.contains("://") && file.lastIndexOf('/') >= 0)
                    uri = file.substring(0, file.lastIndexOf('/') + 1) + uri;
                // Without a title, the last path segment is used, for example "song.mp3".
                String name = entry[1] != null ? entry[1] : uri.substring(uri.lastIndexOf('/') + 1);
                items.add(new AudioItem(uri, name, description, type));
            }
        }

        public boolean isPending() {
            return state == PlaylistFile.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.LoaderState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistFile.LoaderState.CANCELLED;
        }

        /** The playlist, or null when a playlist file could not be read. */
        public Playlist build() {
            // A cancelled builder still builds, with the tracks it had added before the cancel.
            if (state == PlaylistFile.LoaderState.ERROR)
                return null;

            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.title = title;
            playlist.folder = folder;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.author = author;
            playlist.autoMode = autoMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Goes through setCurrentIndex, so a saved index beyond the tracks becomes -1.
            playlist.setCurrentIndex(currentIndex);
            playlist.position = position;
            return playlist;
        }
    }

    /**
     * A playlist saved as JSON in the app's files folder, with the time it was saved.
     */
    public static class PlaylistFile {
        public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, ERROR }

        /**
         * Volatile, so another thread can read the progress of read or write, or set CANCELLED,
         * which read keeps.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written, in milliseconds. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoaderState.ERROR;
        }

        /** Reads the file; a missing one throws FileNotFoundException, a malformed one IOException. */
        public void read(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // A missing file throws here and leaves the state RUNNING.
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count != -1; count = in.read(buffer))
                    bytes.write(buffer, 0, count);
            } finally {
                in.close();
            }

            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // This constructor also sets the builder's shared application context.
                PlaylistBuilder builder = new PlaylistBuilder(context);
                builder.id = text(json, "id");
                builder.title = text(json, "title");
                builder.folder = text(json, "folder");
                builder.description = text(json, "description");
                builder.imageUrl = text(json, "imageUrl");
                builder.link = text(json, "link");
                builder.author = text(json, "author");
                // autoMode is optional: a missing or null value leaves it null, because write
                // omits it then.
                if (!json.isNull("autoMode"))
                    builder.autoMode = PlaylistAutoMode.valueOf(json.getString("autoMode"));
                // repeatMode, shuffleMode, tracks, currentIndex, position and timestamp are
                // required. A missing one throws JSONException, and an unknown enum name throws
                // IllegalArgumentException; both end up below as ERROR.
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));

                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), text(track, "title"),
                            text(track, "description"), AudioItem.Type.valueOf(track.getString("type")));
                    item.album = text(track, "album");
                    item.artist = text(track, "artist");
                    item.genre = text(track, "genre");
                    item.year = text(track, "year");
                    // Tracks go straight into the builder's list, so no playlist file is expanded
                    // again on reading.
                    builder.items.add(item);
                }
                builder.currentIndex = json.getInt("currentIndex");
                builder.position = json.getInt("position");
                // The builder was never run, so it is not in ERROR and build returns a playlist.
                playlist = builder.build();
                timestamp = json.getLong("timestamp");
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.ERROR;
                throw new IOException("Malformed playlist file " + filename, e);
            }
            if (!isCancelled())
                state = LoaderState.DONE;
        }

        /** The playlist that was read. */
        public Playlist createPlaylist(Context context) {
            // The playlist given to the constructor or read last; null before either.
            return playlist;
        }

        private static String text(JSONObject json, String name) {
            // isNull is true for a missing key as well as for JSON null. Other values come back as
            // text, so a year stored as 1999 reads as "1999".
            return json.isNull(name) ? null : json.optString(name);
        }

        /** Writes the playlist, stamped with the time now. */
        public void write(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json drops a key whose value is put as null, so null fields are omitted
                    // and read back as null by text.
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type.name())
                            .put("album", item.album)
                            .put("artist", item.artist)
                            .put("genre", item.genre)
                            .put("year", item.year));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("folder", playlist.folder)
                        .put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl)
                        .put("link", playlist.link)
                        .put("author", playlist.author)
                        .put("autoMode", playlist.autoMode != null ? playlist.autoMode.name() : null)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("position", playlist.position)
                        .put("tracks", tracks);

                // MODE_PRIVATE replaces any earlier file with the same name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // DONE is set only after the bytes are written and the stream is closed.
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.ERROR;
                // Wrapped as IOException so callers handle one exception type for both reading and
                // writing.
                throw new IOException(e);
            }
        }
    }
}
