package com.talmebex.music.smratdev;

/**
 * One entry of an AudioCacheMap: whether the track has a cached file, its file name in the cache
 * folder, and its download/playback state.
 */
public class CacheItem {
	public enum CacheItemState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

	private static final CacheItem EMPTY = new CacheItem();

	boolean cached;
	CacheItemState state = CacheItemState.NONE;
	String fileName = "";
	int progress;
	int playbackPosition;

	/** One shared instance standing for "no item"; never changed. */
	static CacheItem empty() {
		return EMPTY;
	}
}
