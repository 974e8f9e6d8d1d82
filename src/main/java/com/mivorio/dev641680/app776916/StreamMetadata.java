package com.mivorio.dev641680.app776916;

/**
 * What a Shoutcast server's status page tells about a live stream.
 */
public class StreamMetadata {

    /**
     * Every caller of empty() shares this instance, and its number fields stay 0 unless someone
     * sets them.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    public int currentListeners;
    /** 1 when the source is connected, 0 when the stream is down. */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
    public int bitrate;
    private final String songTitle;

    StreamMetadata(String songTitle) {
        // A null title is kept as "".
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The shared instance that stands for no status; compare with ==. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song now playing, or "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
