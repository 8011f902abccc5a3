package com.talmebex.music.smratdev;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app file of that
 * name and broadcasts SAVED or ERROR with the request's extras. Started with
 * startForegroundService, so it goes to the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Puts service in the foreground with a small notification on the "audio_cache" channel. */
	static void startForeground(Service service) {
		service.startForeground(R.id.audio_download_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_sys_download)
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setOnlyAlertOnce(true)
						.setShowWhen(false)
						.build());
	}

	/** Writes cache to the app file filename. */
	static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			cache.write(out);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String filename = intent.getStringExtra(FileDownloader.EXTRA + "FILENAME");
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			String result = "ERROR";
			if (cache != null) {
				try {
					save(this, filename, cache);
					result = "SAVED";
				} catch (IOException e) {
					// Reported as ERROR.
				}
			}
			FileDownloader.broadcast(this, "AudioCacheSaver.broadcast." + result, intent, null);
		}
		stopForeground(true);
	}
}
