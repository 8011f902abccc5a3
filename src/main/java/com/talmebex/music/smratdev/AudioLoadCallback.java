/*
 * Forwards the result of loading one track's info to the activity: success shows the info for the
 * stored item, while failure states -3 and -1 store the returned HTML in lastBadHtml and other
 * states are ignored.
 */
package com.talmebex.music.smratdev;

final class AudioLoadCallback implements Loader.LoadListener {

	@SuppressWarnings("synthetic-access")
	@Override
	public final void onLoaded(TrackInfo info) {
		activity.showTrackInfo(item,info);
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void onLoadFailed(String html, int state) {
		switch (state) {
			case -3:
			case -1:
				activity.lastBadHtml = html;
				break;
		}
	}

	private final Audio585463 activity;
	private final AudioItem item;

	AudioLoadCallback(Audio585463 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
