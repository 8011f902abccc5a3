/*
 * Reads a remote audio file's metadata on a background thread with MediaMetadataRetriever. It
 * passes the MetadataItem, or null after any exception, to the MetadataCallback on the main
 * thread.
 */
package com.talmebex.music.smratdev;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the metadata of a remote audio file from its URL. */
class UrlInfoTask extends MetadataTask<String, MetadataItem> {
    private final MetadataCallback callback;

    UrlInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MetadataItem doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The URL is given with an empty header map. The release in finally runs on success
            // and on failure alike.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return read(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(MetadataItem result) {
        callback.metadataFetched(result);
    }
}
