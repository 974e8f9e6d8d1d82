package com.mivorio.dev641680.app776916;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file, given its URL.
 */
public class MetadataTask extends InfoTask.TrackInfoTask<String> {

    public MetadataTask(InfoListener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String url) {
        // No extra request headers are sent; a URL that cannot be read throws here, and the task
        // reports null.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
