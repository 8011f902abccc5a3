/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.talmebex.music.smratdev;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {

	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio585463 activity;

	UnableToGetInfoTask(Audio585463 activity) {
		this.activity = activity;
	}
}
