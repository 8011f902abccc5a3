/*
 * Reads the metadata of one asset in the background using a MediaMetadataRetriever, then passes
 * the resulting MetadataItem to the callback, or null if anything threw.
 */
package com.talmebex.music.smratdev;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the metadata of an asset from its AssetFileDescriptor, which it closes. */
class AssetInfoTask extends MetadataTask<AssetFileDescriptor, MetadataItem> {
    private final MetadataCallback callback;

    AssetInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MetadataItem doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length pick out the asset's slice, because an asset descriptor
            // can point into a larger packed file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return read(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on success and on failure alike, so the retriever is released and the
            // descriptor closed either way.
            release(retriever);
            try {
                fd.close();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(MetadataItem result) {
        callback.metadataFetched(result);
    }
}
