package com.talmebex.music.smratdev;

/**
 * Marker for the cache family. StatusListener hears every item status set in an AudioCacheMap.
 */
public interface CacheListener {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheItemState state);
	}
}
