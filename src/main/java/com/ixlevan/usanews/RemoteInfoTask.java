/*
 * Runs as an AsyncTask: doInBackground reads the tags of the url given as first parameter, and
 * onPostExecute hands the TrackInfo, or null, to the callback on the main thread.
 */
package com.ixlevan.usanews;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file. The callback gets null when they cannot be read.
 */
final class RemoteInfoTask extends TrackInfoTask {
    private final TrackInfoCallback callback;

    RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource((String) params[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on success and failure alike; release is declared to throw IOException,
                // hence the catch.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
