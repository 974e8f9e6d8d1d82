package com.mivorio.dev641680.app776916;

/**
 * Told the details read from a file or an asset.
 */
public interface InfoListener {

    /** Called on the UI thread; info is null when nothing could be read. */
    void onTrackInfo(TrackInfo info);
}
