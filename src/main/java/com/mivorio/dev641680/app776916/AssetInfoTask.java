package com.mivorio.dev641680.app776916;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, given its open descriptor, which it closes.
 */
public class AssetInfoTask extends InfoTask.TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(InfoListener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws IOException {
        // The descriptor is closed whether or not setDataSource throws, so the caller must not
        // close or reuse it afterwards.
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            asset.close();
        }
    }
}
