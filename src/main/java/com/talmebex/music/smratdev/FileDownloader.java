package com.talmebex.music.smratdev;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR as local broadcasts carrying all the request's extras. CANCEL is
 * acted on in onStartCommand, on the main thread, so it reaches the running or a queued download.
 */
public class FileDownloader extends IntentService {
	static final String PREFIX = "com.example.music.player.";
	static final String EXTRA = PREFIX + "extra.";
	static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	/** Uris of queued requests and of those among them asked to cancel; guarded by this. */
	private final Set<String> queued = new HashSet<String>();
	private final Set<String> cancelled = new HashSet<String>();
	/** Uri of the running download, null when none. */
	private String current;
	private volatile boolean cancelCurrent;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Sends PREFIX + action with CATEGORY_DEFAULT and all of request's extras (plus ERROR_MESSAGE
	 * when message is not null) through LocalBroadcastManager.
	 */
	static void broadcast(Context context, String action, Intent request, String message) {
		Intent intent = new Intent(PREFIX + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		if (message != null) {
			intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * The CANCEL intent is still queued, so the service stops as usual; onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String uri = intent.getStringExtra(EXTRA + "FROM_URI");
			synchronized (this) {
				if (!ACTION_CANCEL.equals(intent.getAction())) {
					queued.add(uri);
				} else if (uri != null && uri.equals(current)) {
					cancelCurrent = true;
				} else if (queued.contains(uri)) {
					cancelled.add(uri);
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		boolean skip;
		synchronized (this) {
			queued.remove(uri);
			skip = cancelled.remove(uri);
			if (!skip) {
				current = uri;
				cancelCurrent = false;
			}
		}
		if (skip) {
			broadcast(this, "FileDownloader.broadcast.CANCELLED", intent, null);
			return;
		}
		try {
			download(intent, uri);
		} finally {
			synchronized (this) {
				current = null;
			}
		}
	}

	private void download(Intent request, String uri) {
		File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		// Plain reading of OVERWRITE: without it an existing file is kept and reported as
		// downloaded. AudioCacheService always sends false, having decided itself, and gives each
		// download a new file name, so its files are always fetched.
		if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
			broadcast(this, "FileDownloader.broadcast.DOWNLOADED", request, null);
			return;
		}
		broadcast(this, "FileDownloader.broadcast.DOWNLOADING", request, null);
		HttpURLConnection connection = null;
		OutputStream out = null;
		boolean done = false;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			InputStream in = connection.getInputStream();
			String type = connection.getContentType();
			ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && refused != null) {
				String mime = type.split(";")[0].trim();
				for (String r : refused) {
					if (r.equalsIgnoreCase(mime)) {
						throw new IOException("Unacceptable content type " + mime + ": " + uri);
					}
				}
			}
			long total = Math.max(connection.getContentLength(), 0), bytes = 0, lastProgress = 0;
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while (!cancelCurrent && (n = in.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
				bytes += n;
				long now = System.currentTimeMillis();
				if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
					lastProgress = now;
					Intent progress = new Intent().putExtras(request);
					progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
					progress.putExtra(EXTRA + "TOTAL_BYTES", total);
					broadcast(this, "FileDownloader.broadcast.PROGRESS", progress, null);
				}
			}
			out.close();
			done = !cancelCurrent;
			broadcast(this, done ? "FileDownloader.broadcast.DOWNLOADED" : "FileDownloader.broadcast.CANCELLED", request, null);
		} catch (IOException e) {
			broadcast(this, "FileDownloader.broadcast.ERROR", request, e.getMessage() != null ? e.getMessage() : e.toString());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
			// A cancelled or failed download leaves no partial file.
			if (!done && out != null) {
				file.delete();
			}
		}
	}
}
