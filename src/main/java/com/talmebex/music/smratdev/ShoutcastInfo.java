package com.talmebex.music.smratdev;

/** The fields of a Shoutcast v1 status line (/7.html). */
class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners, streamStatus, peakListeners, maxListeners, uniqueListeners, bitrate;
    String songTitle = "";

    String getSongTitle() {
        return songTitle;
    }

    /** The one shared instance meaning "no information"; callers compare by reference. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }
}
