package com.talmebex.music.smratdev;

/** Holds the listener of a track info load. */
class Loader {
    interface LoadListener {
        void onLoaded(TrackInfo info);

        void onLoadFailed(String html, int state);
    }
}
