package com.talmebex.music.smratdev;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the result on the main
 * thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onFileDeleted(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return paths.length > 0 && new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) {
			callback.onFileDeleted(success);
		}
	}
}
