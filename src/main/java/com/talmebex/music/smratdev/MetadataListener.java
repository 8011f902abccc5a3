package com.talmebex.music.smratdev;

/** Receives loaded metadata, or null when none could be read. */
interface MetadataListener {
    void onMetadataLoaded(AudioMetadata metadata);
}
