package com.talmebex.music.smratdev;

/** Artist, album and year read from an audio file. */
class AudioMetadata {
    String artist = "", album = "", year = "";
}
