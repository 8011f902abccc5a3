package com.talmebex.music.smratdev;

/**
 * Status of the playlist manager's last LOAD, SAVE or EXPAND, kept in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    SAVING, SAVED, ERROR_SAVING, EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
