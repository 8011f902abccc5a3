package com.talmebex.music.smratdev;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** A background fetch of track information; the screen keeps it in pendingTask to cancel it. */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    /** Reads artist, album and year from a retriever whose data source is set. */
    static MetadataItem read(MediaMetadataRetriever retriever) {
        MetadataItem mi = new MetadataItem();
        mi.artist = value(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        mi.album = value(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        mi.year = value(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return mi;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }

    private static String value(MediaMetadataRetriever retriever, int key) {
        String s = retriever.extractMetadata(key);
        return (s != null) ? s : "";
    }
}
