/*
 * Keeps one cache map of audio URLs as the current one, starts downloads into its directory, and
 * reports item changes through local broadcasts. Downloading, saving, loading and cross-file
 * updates run in the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * services. Four inner receivers, registered in onCreate and unregistered in onDestroy, take back
 * their results. Maps are passed between these services through a static registry keyed by cache
 * file name, so registering a map must come before starting a save or switching to it. A download
 * raises activeDownloads and shows a foreground notification; when the count falls back to zero, a
 * save starts if items changed since the last one and the notification is removed.
 */
package com.talmebex.music.smratdev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {
	/**
	 * Optional extra listener that itemListener calls after its broadcast; while null, only the
	 * broadcast goes out.
	 */
	private CacheListener.StatusListener statusListener;
	/**
	 * Assigned in onCreate; itemListener and every broadcast helper dereference it, so none of
	 * them may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Static, so maps outlive any one service instance and other services can fetch them by file
	 * name. It is created lazily by registerCache. ConcurrentHashMap rejects null keys and values,
	 * which is why registerCache ignores empty paths and turns a null map into a removal.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * Raised once per download handed to FileDownloader. Lowered by each completion,
	 * cancel or error for a pending or current-file key. Never below zero.
	 */
	private int activeDownloads;
	/**
	 * hasUnsavedChanges compares these two. lastActivityMillis moves on every item status change
	 * and after a load. lastSaveMillis moves only when the saver reports SAVED for savingFile, to
	 * the time that save started, so changes made while it ran stay unsaved.
	 */
	private long lastActivityMillis;
	private long lastSaveMillis;

	/**
	 * Built once and reused, so each progress update changes the text and bar of the same
	 * notification rather than creating a new one.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * A non-null receiver field means it is registered; onCreate tests for null to avoid
	 * registering twice, and onDestroy sets each back to null.
	 */
	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Name of the file a save was started for, or "" when none runs. While it matches, startSave
	 * skips that file, until the saver reports SAVED, CANCELLED or ERROR for it.
	 */
	private String savingFile;

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * URLs handed to the downloader or reported as downloading. Created on first add and set back
	 * to null once emptied, so readers check for null first.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Name of the file being loaded, or ""; loadCache skips a second request for the same name
	 * until the loader reports back.
	 */
	private String loadingFile;

	/** Name of the cache file currently in use */
    String currentFile = "";

	/** Cache items loaded and saved/being saved */
    AudioCacheMap currentCache;

	/** Filename of the cache queued to be loaded */
	private String queuedFile = "";

	/**
	 * Built in the constructor and attached to whichever map becomes current, in onCreate,
	 * switchCache and the merge branch of the loader receiver.
	 */
	private CacheListener.StatusListener itemListener;

	/**
	 * Turns the outcome of a delete run inside AudioCacheMap into a DELETED broadcast or an ERROR
	 * broadcast carrying a localized message with the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		public void onDeleteResult(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Example: registerCache("a.cache", map) stores it, registerCache("a.cache", null) removes it,
	 * and a null or "" path does nothing, not even creating the registry.
	 */
	public static void registerCache(String path, AudioCacheMap cache) {
		if (path == null || path.length() <= 0) {
			return;
		}
		if (AudioCacheService.cacheRegistry == null) {
			cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cacheRegistry != null) {
			if (cache != null) {
				cacheRegistry.put(path, cache);
			} else {
				cacheRegistry.remove(path);
			}
		}
	}

	/**
	 * The map made here gets no status listener yet; onCreate attaches itemListener.
	 */
	public AudioCacheService() {
		super();
		this.currentCache = new AudioCacheMap(this.deleteListener);
		this.itemListener = new CacheListener.StatusListener() {
			public void onStatusChanged(String key, CacheItem.CacheItemState state) {
				// Stamping the time makes hasUnsavedChanges true until a save started after this
				// moment completes.
				lastActivityMillis = System.currentTimeMillis();
				Intent intent = new Intent();
				intent.setAction("com.example.music.player.AudioCache.broadcast.STATUS_CHANGE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.example.music.player.extra.STATUS", state.name());
				intent.putExtra("com.example.music.player.extra.FILE", key);
				// The broadcast carries the state name as a string, so receivers compare against
				// CacheItemState names.
				broadcastManager.sendBroadcast(intent);
				if (statusListener != null) {
					statusListener.onStatusChanged(key, state);
				}
			}
		};
	}

	/**
	 * Reads the flag markNotFound writes under "notfound_" plus the file name in the private
	 * "AudioCacheService" preferences. An empty name returns false; the name must not be null.
	 */
	static boolean isNotFound(Context context, String file) {
		if (file.length() > 0) {
			SharedPreferences prefs=context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getBoolean("notfound_" + file, false);
			}
		}
		return false;
	}

	private void saveIfChanged() {
		if (this.hasUnsavedChanges()) {
			// Saves the current map under currentFile; an empty currentFile makes startSave return
			// without doing anything.
			startSave(this.currentFile, this.currentCache);
		}
	}

	private void startSave(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (cache == null) {
			return;
		}
		// A save already running for this file is not started again, but a save for a different
		// file is.
		if (!filename.equals(savingFile)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			// Registered before the saver starts, so getCache(filename) returns this map for the
			// whole save.
			registerCache(filename, cache);
			intent.putExtra("com.example.music.player.extra.FILENAME", filename);
			// The start time travels with the request; the saver receiver copies it into
			// lastSaveMillis when the matching SAVED arrives.
			intent.putExtra("com.example.music.player.extra.TIMESTAMP", System.currentTimeMillis());
			savingFile = filename;
			// Started as a foreground service, so on newer Android versions the saver must promote
			// itself to the foreground soon after it starts.
			ContextCompat.startForegroundService(AudioCacheService.this, intent);
		}
	}

	/**
	 * Returns null for a null or empty key, when nothing has registered yet, or when no map is
	 * stored under the key.
	 */
	public static AudioCacheMap getCache(String key) {
		if (key == null || key.length() <= 0) {
			return null;
		}
		return cacheRegistry != null ? cacheRegistry.get(key) : null;
	}

	/**
	 * apply() writes the flag in the background; isNotFound sees it at once through the same
	 * preferences object.
	 */
	private static void markNotFound(Context context, String file) {
		if (file == null || file.length() <= 0) {
			return;
		}
		SharedPreferences prefs=context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + file, true);
				editor.apply();
			}
		}
	}

	/**
	 * Example: after a status change at 1000 and a save started at 900, 1000 > 900 gives true;
	 * with both still 0 after creation it gives false.
	 */
	private boolean hasUnsavedChanges() {
		return this.lastActivityMillis > this.lastSaveMillis;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// The channel id matches the channel onCreate creates on Android 8 and later.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
			notificationBuilder.setContentTitle(getString(R.string.status_downloading));
			notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
			notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
			notificationBuilder.setTicker("");
			// Only the first showing alerts, and ongoing keeps the user from swiping it away while
			// downloads run.
			notificationBuilder.setOnlyAlertOnce(true);
			notificationBuilder.setOngoing(true);
			notificationBuilder.setShowWhen(false);

		}
		return notificationBuilder;
	}

	/**
	 * ArraySet ignores duplicates, so adding a URL both here in download and again on DOWNLOADING
	 * leaves one entry.
	 */
	private void addPending(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Carries an empty FILE extra and no ERROR_MESSAGE, for failures that have no key or message
	 * to report.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.example.music.player.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.player.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the current map under the given name whether or not anything changed; onStartCommand
	 * applies ONLY_IF_CHANGED before calling it.
	 */
	final void saveCache(String filename) {
		startSave(filename, this.currentCache);
	}

	public final void setItemProgress(String key, int progress) {
		if (this.currentCache != null) {
			this.currentCache.setProgress(key, progress);
		}
	}

	public final void setItemStatus(String key, CacheItem.CacheItemState state) {
		if (this.currentCache != null) {
			this.currentCache.setStatus(key, state);
		}
	}

	final void broadcastDownloaded(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.example.music.player.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.player.extra.FROM_URI", url);
		intent.putExtra("com.example.music.player.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * If no map is registered under filename, a fresh empty map becomes current, is registered,
	 * and a load is started to fill it. Otherwise the registered map takes over this service's
	 * listeners and becomes current. When merge is true, the old current items are first merged
	 * into it. Either way currentFile follows.
	 */
	final void switchCache(String filename, boolean merge) {
		AudioCacheMap c = getCache(filename);
		if (c == null) {
			currentCache = new AudioCacheMap(this.deleteListener);
			currentCache.statusListener = itemListener;
			registerCache(filename, currentCache);
			loadCache(filename);
		} else {
			c.deleteListener = deleteListener;
			c.statusListener = itemListener;
			// Skipped when the registered map already is the current one, which would merge a map
			// into itself.
			if (merge && currentCache != null && c != currentCache) {
				c.mergeFrom(currentCache);
			}
			currentCache = c;
		}
		currentFile = filename;
	}

	/**
	 * Returns true when the URL is already pending, when its file is cached and present on disk,
	 * or when a new download was started. It returns false with no current map, an empty URL, or
	 * no connection. A cached entry whose file is gone falls through and is downloaded again.
	 */
	public final boolean download(final String url, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
		if (this.isPending(url)) {
			return true;
		}
		if (currentCache != null) {
			if (url != null && url.length() > 0) {
				if (!overwrite && currentCache.isCached(url)) {
					String path = currentCache.getPath(url);
					if (new File(path).exists()) {
						// Status is set to READY even though it may already be, so listeners and
						// the broadcast below report the cache hit.
						currentCache.setStatus(url, CacheItem.CacheItemState.READY);
						Intent intent=new Intent();
						intent.setAction("com.example.music.player.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.example.music.player.extra.FROM_URI", url);
						intent.putExtra("com.example.music.player.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(intent);
						// Nothing to download: play at once when asked to
						if (autoplay && autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {}
						}
						return true;
					}
				}
				// Offline requests return false and leave the item status unchanged.
				if (NetworkUtils.isConnected()) {
					Notification notification = getNotificationBuilder().setContentText("").build();
					// The counter rises before startForeground, and each later completion, cancel
					// or error for a pending key lowers it.
					activeDownloads++;
					startForeground(R.id.audio_download_notification, notification);
					currentCache.setStatus(url, CacheItem.CacheItemState.QUEUED);
					// The directory must exist before the downloader writes into it; mkdirs
					// returns false without error when it already exists.
					new File(currentCache.getDirectory()).mkdirs();
					// The path is stored in the map before the intent is built, so TO_PATH is read
					// back from the map.
					String fileName = currentCache.createPath(url);
					currentCache.setPath(url, fileName);
					Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
					intent.putExtra("com.example.music.player.extra.FROM_URI", url);
					intent.putExtra("com.example.music.player.extra.TO_PATH", currentCache.getPath(url));
					intent.putExtra("com.example.music.player.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.example.music.player.extra.AUTOPLAY", autoplay);
					// The receiver compares this name with currentFile to decide whether the
					// result belongs to the active cache or must go to the updater.
					intent.putExtra("com.example.music.player.extra.AUDIO_CACHE_FILENAME", currentFile);
					intent.putExtra("com.example.music.player.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) {
						intent.putExtra("com.example.music.player.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					intent.putExtra("com.example.music.player.extra.OVERWRITE", false);
					// text/html is the only type sent in the unacceptable list.
					ArrayList<String> unacceptableTypes = new ArrayList<String>();
					unacceptableTypes.add("text/html");
					intent.putStringArrayListExtra("com.example.music.player.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
					startService(intent);
					// Recorded after the service start, so a repeat call for the same URL returns
					// true at the isPending check without a second download.
					addPending(url);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A request for the file already loading is dropped; a new name replaces loadingFile, so a
	 * result for the earlier name is then ignored by the loader receiver.
	 */
	final void loadCache(String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (!filename.equals(loadingFile)) {
			Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			i.putExtra("com.example.music.player.extra.FILENAME", filename);
			loadingFile = filename;
			startService(i);
			// Starting the queued file here clears the queue, so the saver receiver does not start
			// it again.
			if (filename.equals(queuedFile)) {
				queuedFile = "";
			}
		}
	}

	final void broadcastDeleted(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.example.music.player.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.player.extra.FROM_URI", url);
		intent.putExtra("com.example.music.player.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	public final void setItemMerged(String key, boolean merged) {
		if (this.currentCache != null) {
			this.currentCache.setMerged(key, merged);
		}
	}

	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.example.music.player.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.player.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.example.music.player.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Null-safe membership test used to decide whether a completion should lower activeDownloads.
	 */
	final boolean isPending(String key) {
		if (pendingDownloads != null && key != null
				&& pendingDownloads.contains(key)) {
			return true;
		}
		return false;
	}

	/**
	 * Shorthand for a plain download: no overwrite, no autoplay.
	 */
	public final boolean queueDownload(String url) {
		return download(url, false, false, null);
	}

	/**
	 * Returns true when online and the key is cached, even though the file itself may be removed
	 * later on a background task; false otherwise. An empty stored path still returns true without
	 * changing the item.
	 */
	public final boolean deleteItem(final String key) {
		boolean result = false;
		if (currentCache != null && key != null && key.length() > 0) {
			if (NetworkUtils.isConnected()) {
				if (currentCache.isCached(key)) {
					final String path = currentCache.getPath(key);
					if (path != null && path.length() > 0) {
						File f = new File(path);
						if (f.exists()) {
							final AudioCacheMap cache = currentCache;
							new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									public void onFileDeleted(boolean success) {
										// Runs later, against the map the delete was made in,
										// which outlives this service in the registry.
										if (success) {
											cache.setMerged(key, false);
											cache.setStatus(key, CacheItem.CacheItemState.READY);
											broadcastDeleted(key, path);
										} else {
											broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
										}
									}
								}).execute(path);
						} else {
							// File already gone: the item is reset at once and no DELETED
							// broadcast is sent.
							currentCache.setMerged(key, false);
							currentCache.setStatus(key, CacheItem.CacheItemState.READY);
						}
					}
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * With no current map an empty item is returned instead of null.
	 */
	public final CacheItem getItem(String key) {
		if (this.currentCache != null) {
			return this.currentCache.getItem(key);
		} else {
			return CacheItem.empty();
		}
	}

	public final boolean hasItem(String key) {
		if (this.currentCache != null) {
			return this.currentCache.contains(key);
		} else {
			return false;
		}
	}

	/**
	 * Readiness is whatever the map's isCached reports; the file on disk is not checked here.
	 */
	public final boolean isItemReady(String key) {
		if (this.currentCache != null) {
			return this.currentCache.isCached(key);
		} else {
			return false;
		}
	}

	public final String getItemPath(String key) {
		if (this.currentCache != null) {
			return this.currentCache.getPath(key);
		} else {
			return "";
		}
	}

	/**
	 * Path of a file name in the cache directory, or "" when there is no cache.
	 */
	public final String getFilePath(String fileName) {
		// Example: directory "/data/cache" and "song.mp3" give "/data/cache/song.mp3"; the name is
		// appended as given.
		if (this.currentCache != null) {
			return this.currentCache.getDirectory() + "/" + fileName;
		} else {
			return "";
		}
	}

	public final void setPlaybackPosition(String key, int position) {
		if (this.currentCache != null) {
			this.currentCache.setPlaybackPosition(key, position);
		}
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.music.player.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.player.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.music.player.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.music.player.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder per bind, wrapping this instance so bound clients can call its public
		// methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// Code to execute when the service is first created
		super.onCreate();
		// Must come first: the receivers below are registered through it and every broadcast uses
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android 8; earlier versions take the channel id in
		// the builder and ignore it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel =
			new NotificationChannel("audio_cache",
									getString(R.string.audio_manager_notification_channel),
									NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Ensures the listener goes onto a map of this service and not onto the shared EMPTY
		// instance.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(this.deleteListener);
		}
		currentCache.statusListener = itemListener;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.music.player.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.music.player.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.music.player.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.music.player.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.music.player.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.music.player.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.music.player.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.music.player.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// No save is running for a fresh instance, so startSave must not see a stale name.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.music.player.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.music.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.music.player.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.music.player.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.music.player.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.music.player.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.music.player.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, so results arriving after destruction never reach this
		// instance.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Cleared before saveIfChanged below, so a save still running for currentFile does not
			// make startSave skip the final save.
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before currentCache is cleared, since it saves that map; startSave registers
		// it, so the saver can still fetch it after this instance is gone.
		saveIfChanged();
		if (this.currentCache != null) {
			// The map stays in the static registry, so detaching the listeners keeps it from
			// calling back into a destroyed service.
			this.currentCache.statusListener = null;
			this.currentCache.deleteListener = null;
		}
		this.currentCache = null;
		// Code to execute when service is ended
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		// Code to execute when the system is low on free memory
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Code to execute when the service is started using Context.startService()
		String action = intent.getAction();
		// START and SET_ITEM only start the service; the other actions read their extras and
		// delegate. Any other action is ignored.
		if (action.equals("com.example.music.player.AudioCache.action.START")) {
		} else if (action.equals("com.example.music.player.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.example.music.player.extra.FILENAME");
			// With no name given, the current file is used; if both are empty, startSave returns
			// without saving.
			if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
				filename = this.currentFile;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.example.music.player.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE request saves every time.
			if (!onlyIfChanged || this.hasUnsavedChanges()) {
				this.saveCache(filename);
			}
		}  else if (action.equals("com.example.music.player.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.example.music.player.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
				filename = this.currentFile;
			}
			loadCache(filename);
		} else if (action.equals("com.example.music.player.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.example.music.player.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.example.music.player.extra.FROM_URI"),
					 intent.getBooleanExtra("com.example.music.player.extra.OVERWRITE", false),
					 intent.getBooleanExtra("com.example.music.player.extra.AUTOPLAY", false),
					 (PendingIntent) intent.getParcelableExtra("com.example.music.player.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.example.music.player.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra("com.example.music.player.extra.FROM_URI"));
		}

		// Not sticky: if the process is killed, the system does not restart the service with a
		// null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Code to execute when the app is closed
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true asks the system to call onRebind for later binds.
	 */
	@Override 	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * A result counts as foreground when its cache file name equals currentFile. Other results
	 * still update the current map when it contains the URL, so an item shared by several cache
	 * files stays in step.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.example.music.player.extra.AUDIO_CACHE_FILENAME");
			// Example: currentFile "a" and a broadcast for "b" give false; a null name also gives
			// false.
			boolean foreground = filename != null && filename.equals(currentFile);
			if ("com.example.music.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.example.music.player.extra.FROM_URI");
				if (url != null && url.length() > 0
					&& (foreground || currentCache.contains(url))) {
					String path = intent.getStringExtra("com.example.music.player.extra.TO_PATH");
					currentCache.setStatus(url, CacheItem.CacheItemState.DOWNLOADING);
					// Adds the URL again in case the result comes from a download this instance
					// did not record.
					addPending(url);
					Intent downloading = new Intent();
					downloading.setAction("com.example.music.player.AudioCache.broadcast.DOWNLOADING");
					downloading.addCategory(Intent.CATEGORY_DEFAULT);
					downloading.putExtra("com.example.music.player.extra.FROM_URI", url);
					downloading.putExtra("com.example.music.player.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(downloading);
				}
			}
			// A separate if rather than else-if, but DOWNLOADING and DOWNLOADED are distinct
			// actions, so at most one branch runs.
			if ("com.example.music.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.example.music.player.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (foreground || currentCache.contains(key)) {
						String path = intent.getStringExtra("com.example.music.player.extra.TO_PATH");
						currentCache.setMerged(key, true);
						currentCache.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
						// Another cache file's download autoplays after the updater saves it.
						if (foreground && intent.getBooleanExtra("com.example.music.player.extra.AUTOPLAY", false)) {
							PendingIntent pi = (PendingIntent) intent.getParcelableExtra("com.example.music.player.extra.AUTOPLAY_INTENT");
							if (pi != null) {
								try {
									pi.send();
								} catch (PendingIntent.CanceledException e) {}
							}
						}
						// Read before the removal below, because isPending is false once the key
						// is gone.
						boolean pending = foreground || isPending(key);
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						// Only foreground results broadcast DOWNLOADED here; for other files the
						// updater receiver sends it after the updater saved the entry.
						if (foreground) {
							broadcastDownloaded(key, path);
						}
						if (pending) {
							activeDownloads--;
							// The last active download saves the map if it changed and removes the
							// notification, since stopForeground(true) also cancels it.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					if (!foreground) {
						// The download belongs to another cache file: let the updater record it there
						final String path = intent.getStringExtra("com.example.music.player.extra.TO_PATH");
						if (filename != null && filename.length() > 0 && key != null && key.length() > 0
							&& path != null && path.length() > 0) {
							Intent i = new Intent("com.example.music.player.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// All the downloader's extras, including AUTOPLAY and
								// AUTOPLAY_INTENT, are copied first; the three puts below then set
								// the target file, key and path.
								i.putExtras(intent.getExtras());
							}
							i.putExtra("com.example.music.player.extra.AUDIO_CACHE_FILENAME", filename);
							i.putExtra("com.example.music.player.extra.KEY", key);
							i.putExtra("com.example.music.player.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
			} else if ("com.example.music.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.example.music.player.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (foreground || currentCache.contains(key)) {
						// Progress only updates the notification; the item status stays
						// DOWNLOADING.
						long progress = intent.getLongExtra("com.example.music.player.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.example.music.player.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.example.music.player.extra.TO_PATH");
						if (path != null) {
							// Example: "/data/cache/song.mp3" shows as "song.mp3"; a path with
							// only backslashes is split on the last one, and a path with neither
							// is shown whole.
							int slash = path.lastIndexOf('/');
							if (slash < 0) {
								slash = path.lastIndexOf('\\');
							}
							if (slash >= 0) {
								path = path.substring(slash + 1);
							}
						} else {
							path = "";
						}
						// setProgress takes ints, so the byte counts are narrowed and stay exact
						// only up to Integer.MAX_VALUE; a total of 0 gives an empty bar.
						Notification notification = getNotificationBuilder().setContentText(path).setProgress((int)total, (int) progress, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.example.music.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.example.music.player.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (foreground || currentCache.contains(key)) {
						// The status changes for any matching key, but the counter only drops for
						// foreground or pending keys, as in the DOWNLOADED branch.
						currentCache.setStatus(key, CacheItem.CacheItemState.CANCELLED);
						if (foreground || isPending(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.example.music.player.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.music.player.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (foreground || currentCache.contains(key)) {
						currentCache.setStatus(key, CacheItem.CacheItemState.ERROR);
						String errorMessage = intent.getStringExtra("com.example.music.player.extra.ERROR_MESSAGE");
						// A message from the downloader is forwarded with the key; without one,
						// the generic error with an empty FILE is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent error = new Intent();
							error.setAction("com.example.music.player.AudioCache.broadcast.ERROR");
							error.addCategory(Intent.CATEGORY_DEFAULT);
							error.putExtra("com.example.music.player.extra.ERROR_MESSAGE", errorMessage);
							error.putExtra("com.example.music.player.extra.FILE", key);
							broadcastManager.sendBroadcast(error);
						} else {
							broadcastError();
						}
						if (foreground || isPending(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Results for any file other than savingFile are ignored. Each outcome clears savingFile and
	 * then starts a load queued behind the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.music.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.example.music.player.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// A missing timestamp gives 0, which makes any recorded activity count as
					// unsaved.
					lastSaveMillis = intent.getLongExtra("com.example.music.player.extra.TIMESTAMP", 0L);
					Intent saved = new Intent();
					saved.setAction("com.example.music.player.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.example.music.player.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(saved);
					savingFile = "";
					// A queued load waits until the running save has ended, whatever its outcome.
					if (queuedFile != null && queuedFile.length() > 0) {
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.example.music.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.music.player.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.example.music.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.music.player.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * On LOADED with MERGE_AND_DELETE, the loaded map absorbs the current items and replaces the
	 * current map under currentFile. The source file is then deleted, flagged not found and
	 * dropped from the registry. Without that flag, a load of currentFile switches to it, and a
	 * load of another file only clears loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.music.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.example.music.player.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.example.music.player.extra.MERGE_AND_DELETE", false)) {
						boolean deleted = false;
						// Merging the current file into itself is refused, and a missing
						// registered map leaves everything as it was and sends no LOADED
						// broadcast.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
							AudioCacheMap mergeCache = getCache(filename);
							if (mergeCache != null) {
								mergeCache.deleteListener = deleteListener;
								mergeCache.statusListener = itemListener;
								if (mergeCache != currentCache && currentCache != null) {
									mergeCache.mergeFrom(currentCache);
								}
								currentCache = mergeCache;
								// The merged map now stands under the current file name, so
								// getCache(currentFile) and the next save use it.
								registerCache(currentFile, currentCache);
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
											public void onFileDeleted(boolean success) {
												// The result of deleting the merged cache file is ignored
											}
										}).execute(path);
								}
								// Flagged so isNotFound reports the merged file as gone from now
								// on.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheRegistry != null) {
									cacheRegistry.remove(filename);
								}
								deleted = true;
							}
						}
						if (deleted) {
							// Stamped so the merged result counts as unsaved and a later save
							// writes it out.
							lastActivityMillis = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFile)) {
						// switchCache takes the map the loader registered under this name and,
						// when it differs from the current one, merges the current items into it.
						switchCache(filename, true);
						if (filename.equals(queuedFile)) {
							queuedFile = "";
						}
						lastActivityMillis = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					} else if (filename.equals(loadingFile)) {
						// The loader registered it; switchCache takes it up when it is needed.
						loadingFile = "";
					}
				}
			} else if ("com.example.music.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.example.music.player.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.example.music.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.example.music.player.extra.FILENAME");
				// A missing source for a merge is only flagged; it raises no error and leaves
				// loadingFile untouched.
				if (intent.getBooleanExtra("com.example.music.player.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.example.music.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.example.music.player.extra.FILENAME");
				// Errors of merge loads are ignored; only a failure of the file being loaded is
				// reported.
				if (!intent.getBooleanExtra("com.example.music.player.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Takes results from AudioCacheUpdater, which records downloads that finished for a cache file
	 * other than the current one. Autoplay for those downloads fires here, and the counter drops
	 * only for keys still pending in this instance.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.music.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.example.music.player.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.example.music.player.extra.PATH");
					if (intent.getBooleanExtra("com.example.music.player.extra.AUTOPLAY", false)) {
						PendingIntent pi = (PendingIntent) intent.getParcelableExtra("com.example.music.player.extra.AUTOPLAY_INTENT");
						if (pi != null) {
							try {
								pi.send();
							} catch (PendingIntent.CanceledException e) {}
						}
					}
					// isPending being true guarantees pendingDownloads is not null for the removal
					// below.
					final boolean pending = isPending(key);
					if (pending) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// DOWNLOADED is broadcast even for keys this instance no longer tracks, so
						// listeners still learn the path.
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.example.music.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.example.music.player.extra.KEY");
				if (key != null && key.length() > 0) {
					// A cancelled or failed update sends no broadcast of its own; it only releases
					// the pending entry and the counter.
					final boolean pending = isPending(key);
					if (pending) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.example.music.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.music.player.extra.KEY");
				if (key != null && key.length() > 0) {
					final boolean pending = isPending(key);
					if (pending) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

}
