package com.talmebex.music.smratdev;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a new AudioCacheMap, registers it with AudioCacheService under
 * that name and broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't
 * be read. Each result carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/** A new map (no listeners) holding the app file filename; FileNotFoundException when absent. */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		AudioCacheMap cache = new AudioCacheMap(null);
		try (InputStream in = context.openFileInput(filename)) {
			cache.read(in);
		}
		return cache;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(FileDownloader.EXTRA + "FILENAME");
		String result = "ERROR";
		try {
			AudioCacheService.registerCache(filename, read(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | RuntimeException e) {
			// A bad file (or name) is reported as ERROR.
		}
		FileDownloader.broadcast(this, "AudioCacheLoader.broadcast." + result, intent, null);
	}
}
