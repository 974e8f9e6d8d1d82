package com.mivorio.dev641680.app776916;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background look-up of a track's details, which a screen keeps so it can cancel it.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads a track's artist, album and year with a MediaMetadataRetriever and tells a listener.
     */
    abstract static class TrackInfoTask<Params> extends InfoTask<Params, TrackInfo> {

        private final InfoListener listener;

        TrackInfoTask(InfoListener listener) {
            this.listener = listener;
        }

        /** Points the retriever at the track's audio; throws when it cannot be read. */
        abstract void setSource(MediaMetadataRetriever retriever, Params source) throws IOException;

        @Override
        protected TrackInfo doInBackground(Params... params) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first parameter is read: a task looks up one track.
                setSource(retriever, params[0]);
                TrackInfo info = new TrackInfo();
                // Each field is null when the track lacks that tag.
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                return info;
            } catch (IOException | RuntimeException e) {
                return null;
            } finally {
                try {
                    // Released on every path; the catch is there because release is declared to
                    // throw IOException.
                    retriever.release();
                } catch (IOException e) {
                    // Nothing more to free
                }
            }
        }

        /** Null tells the listener nothing could be read. */
        @Override
        protected void onPostExecute(TrackInfo info) {
            // Runs on the UI thread.
            listener.onTrackInfo(info);
        }
    }
}
