/*
 * Fills the activity's track-info fields from loaded metadata and then shows the info dialog. The
 * item supplies title and description, a null metadata blanks artist, album and year, and the
 * shoutcast field is always cleared. Dialog 3 is removed first, and dialog 2 is shown only after
 * the views are refreshed.
 */
package com.talmebex.music.smratdev;

final class AudioMetadataCallback implements MetadataListener {

	@SuppressWarnings("synthetic-access")
	@Override
	public final void onMetadataLoaded(AudioMetadata metadata) {
		activity.removeDialog(3);
		activity.stopTrackInfoLoading();
		activity.trackInfoTitle = item.title;
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}

	private final Audio585463 activity;
	private final AudioItem item;

	AudioMetadataCallback(Audio585463 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
