package com.mivorio.dev641680.app776916;

/**
 * The tags read from a track's audio; a field is null when the track has no such tag.
 */
public class TrackInfo {
    /**
     * Kept as the tag's text, like year; none is parsed.
     */
    public String artist;
    public String album;
    public String year;
}
