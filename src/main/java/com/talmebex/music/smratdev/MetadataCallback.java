package com.talmebex.music.smratdev;

/** Receives an AssetInfoTask or UrlInfoTask result on the main thread; null when nothing could be read. */
interface MetadataCallback {
    void metadataFetched(MetadataItem mi);
}
