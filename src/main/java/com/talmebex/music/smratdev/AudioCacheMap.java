package com.talmebex.music.smratdev;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Thread-safe map from a track url (the key) to its CacheItem. Cached files live in getDirectory()
 * under the item's fileName.
 */
public class AudioCacheMap {
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	private static final int FORMAT_VERSION = 1;

	/** Reports the deletes of cached files this map makes itself (see setPath). */
	interface DeleteListener {
		void onDeleteResult(String key, String path, boolean success);
	}

	volatile CacheListener.StatusListener statusListener;
	volatile DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/** The live item, or CacheItem.empty() when key is absent. */
	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	CacheItem.CacheItemState getState(String key) {
		return getItem(key).state;
	}

	boolean isCached(String key) {
		return getItem(key).cached;
	}

	/** Full path of key's file, or "" when key has no file name. */
	String getPath(String key) {
		String fileName = getItem(key).fileName;
		return fileName.length() > 0 ? getDirectory() + "/" + fileName : "";
	}

	String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.talmebex.music.smratdev/files/audio_cache").getPath();
	}

	/**
	 * A file name for url not present in the cache folder: a hash of the url plus the extension of
	 * its last path segment, with a counter added while that name exists.
	 */
	String createPath(String url) {
		String segment = Uri.parse(url).getLastPathSegment();
		int dot = segment != null ? segment.lastIndexOf('.') : -1;
		String ext = dot >= 0 ? segment.substring(dot) : "";
		String base = Integer.toHexString(url.hashCode());
		String name = base + ext;
		for (int i = 1; new File(getDirectory(), name).exists(); i++) {
			name = base + "_" + i + ext;
		}
		return name;
	}

	/** Must be called holding the lock. */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Gives key a new file name. An old, different file is no longer the item's cached file: it is
	 * deleted (the result goes to deleteListener) and the item is no longer cached.
	 */
	void setPath(String key, String fileName) {
		String old;
		synchronized (this) {
			CacheItem item = obtain(key);
			old = item.fileName;
			if (old.equals(fileName)) {
				return;
			}
			item.fileName = fileName;
			item.cached = false;
		}
		File file = new File(getDirectory(), old);
		if (old.length() > 0 && file.exists()) {
			boolean deleted = file.delete();
			DeleteListener listener = deleteListener;
			if (listener != null) {
				listener.onDeleteResult(key, file.getPath(), deleted);
			}
		}
	}

	void setStatus(String key, CacheItem.CacheItemState state) {
		synchronized (this) {
			obtain(key).state = state;
		}
		CacheListener.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	/** Only an item already present takes it: an absent item has progress 0 anyway. */
	synchronized void setProgress(String key, int progress) {
		CacheItem item = items.get(key);
		if (item != null) {
			item.progress = progress;
		}
	}

	/** Sets whether key's file is in the cache. */
	synchronized void setMerged(String key, boolean merged) {
		obtain(key).cached = merged;
	}

	/** Only an item already present takes it: an absent item is at position 0 anyway. */
	synchronized void setPlaybackPosition(String key, int position) {
		CacheItem item = items.get(key);
		if (item != null) {
			item.playbackPosition = position;
		}
	}

	/** Takes copies of other's items that this map lacks or that other has cached. */
	void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> theirs = other.snapshot();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
				if (e.getValue().cached || !items.containsKey(e.getKey())) {
					items.put(e.getKey(), e.getValue());
				}
			}
		}
	}

	/** Copies of all items, so they can be used outside the lock. */
	private synchronized Map<String, CacheItem> snapshot() {
		Map<String, CacheItem> copy = new HashMap<String, CacheItem>();
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem from = e.getValue(), to = new CacheItem();
			to.cached = from.cached;
			to.state = from.state;
			to.fileName = from.fileName;
			to.progress = from.progress;
			to.playbackPosition = from.playbackPosition;
			copy.put(e.getKey(), to);
		}
		return copy;
	}

	void write(OutputStream stream) throws IOException {
		Map<String, CacheItem> all = snapshot();
		DataOutputStream out = new DataOutputStream(stream);
		out.writeInt(FORMAT_VERSION);
		out.writeInt(all.size());
		for (Map.Entry<String, CacheItem> e : all.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeBoolean(item.cached);
			out.writeUTF(item.state.name());
			out.writeUTF(item.fileName);
			out.writeInt(item.progress);
			out.writeInt(item.playbackPosition);
		}
		out.flush();
	}

	/** Adds the items written by write; IOException (or IllegalArgumentException) on a bad stream. */
	void read(InputStream stream) throws IOException {
		DataInputStream in = new DataInputStream(stream);
		if (in.readInt() != FORMAT_VERSION) {
			throw new IOException("Unknown audio cache format");
		}
		Map<String, CacheItem> read = new HashMap<String, CacheItem>();
		for (int n = in.readInt(); n > 0; n--) {
			String key = in.readUTF();
			CacheItem item = new CacheItem();
			item.cached = in.readBoolean();
			item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
			item.fileName = in.readUTF();
			item.progress = in.readInt();
			item.playbackPosition = in.readInt();
			read.put(key, item);
		}
		synchronized (this) {
			items.putAll(read);
		}
	}
}
