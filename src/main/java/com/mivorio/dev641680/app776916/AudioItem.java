package com.mivorio.dev641680.app776916;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a remote file or an asset of the station's folder.
 */
public class AudioItem implements Parcelable {

    /** Where a track's audio comes from, as named in a station's track types array. */
    public enum Type {
        /**
         * fromName matches these names without regard to case.
         */
        STREAM, FILE, ASSET;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type of a name such as "stream", "file" or "asset"; a remote file when the name is unknown. */
        public static Type fromName(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name))
                    return type;
            }
            // A null name also gives FILE, since equalsIgnoreCase(null) is false.
            return FILE;
        }
    }

    /**
     * empty() returns this one instance each time, so it must not be changed.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    /** The URL, or the asset's file name within the playlist's folder; it is the track's key. */
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String genre;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file can be downloaded to the cache; streams and assets cannot. */
    public boolean isCacheable() {
        // A FILE whose uri is not http or https, such as a local name, is not cacheable either.
        return type == Type.FILE && isUrl();
    }

    /** Whether the other item has the same key. */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** Whether two items, either of which may be null, are the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null)
            return a == b;
        // Key, type and title must all match. The description, album and other tags are ignored.
        return a.matches(b) && a.type == b.type && equal(a.title, b.title);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of the fields must match the reads in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(genre);
        out.writeString(year);
        // type must not be null here, or name() throws.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The three strings are read in constructor order. type, written last, is set once the
            // tags have been read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.FILE);
            item.album = in.readString();
            item.artist = in.readString();
            item.genre = in.readString();
            item.year = in.readString();
            // An unknown name throws IllegalArgumentException.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
