package com.talmebex.music.smratdev;

/** Receives a ShoutcastFetchTask result on the main thread; ShoutcastInfo.empty() when it failed. */
interface ShoutcastCallback {
    void shoutcastFetched(ShoutcastInfo info);
}
