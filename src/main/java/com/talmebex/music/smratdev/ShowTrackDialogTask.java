/*
 * Shows the track-info dialog using only the item's title and description, blanking artist, album,
 * year and shoutcast. Unlike the metadata callback, it calls prepareTrackInfoDialog before the
 * fields are set.
 */
package com.talmebex.music.smratdev;

final class ShowTrackDialogTask implements Runnable {

	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopTrackInfoLoading();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	private final Audio585463 activity;
	private final AudioItem item;

	ShowTrackDialogTask(Audio585463 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
