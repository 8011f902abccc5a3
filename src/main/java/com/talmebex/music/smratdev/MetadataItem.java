package com.talmebex.music.smratdev;

/** Metadata of one track, with its title. */
class MetadataItem extends AudioMetadata {
    String title = "";
}
