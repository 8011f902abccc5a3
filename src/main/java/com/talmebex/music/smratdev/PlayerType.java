package com.talmebex.music.smratdev;

/**
 * How the audio player gets its tracks.
 */
public enum PlayerType {
    STREAM
}
