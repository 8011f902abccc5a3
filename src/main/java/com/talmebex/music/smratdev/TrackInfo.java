package com.talmebex.music.smratdev;

/** Stream information of a track, as a Loader reports it. */
class TrackInfo extends ShoutcastInfo {
}
