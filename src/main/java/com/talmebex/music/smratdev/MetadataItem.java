package com.talmebex.music.smratdev;

/** Metadata of one track, as the metadata tasks report it. */
class MetadataItem extends AudioMetadata {
}
