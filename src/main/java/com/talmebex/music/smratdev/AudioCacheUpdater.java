package com.talmebex.music.smratdev;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as cached and DOWNLOADED at PATH in the cache named
 * AUDIO_CACHE_FILENAME (the registered map, else that file's contents, else a new map) and saves
 * it to that file. It answers SAVED or ERROR carrying all the request's extras. Started with
 * startForegroundService, so it goes to the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
	static final String ACTION_SET_DOWNLOADED = FileDownloader.PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			String filename = intent.getStringExtra(FileDownloader.EXTRA + "AUDIO_CACHE_FILENAME");
			String key = intent.getStringExtra(FileDownloader.EXTRA + "KEY");
			String result = "ERROR";
			try {
				AudioCacheMap cache = AudioCacheService.getCache(filename);
				if (cache == null) {
					try {
						cache = AudioCacheLoader.read(this, filename);
					} catch (FileNotFoundException e) {
						cache = new AudioCacheMap(null);
					}
				}
				cache.setPath(key, new File(intent.getStringExtra(FileDownloader.EXTRA + "PATH")).getName());
				cache.setMerged(key, true);
				cache.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
				AudioCacheSaver.save(this, filename, cache);
				result = "SAVED";
			} catch (IOException | RuntimeException e) {
				// Reported as ERROR.
			}
			FileDownloader.broadcast(this, "AudioCacheUpdater.broadcast." + result, intent, null);
		}
		stopForeground(true);
	}
}
