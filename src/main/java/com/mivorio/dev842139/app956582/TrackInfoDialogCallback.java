/*
 * Receives fetched track info for an item and shows it. It removes dialog 3, fills the activity's
 * track info fields from the item and the result, clears the pending item, then shows dialog 2.
 */
package com.mivorio.dev842139.app956582;

final class TrackInfoDialogCallback implements DialogCallback {

	TrackInfoDialogCallback(Audio517322 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	final Audio517322 activity;

	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();

		activity.trackInfoTitle = item.title;

		// A null result still shows the dialog, with artist, album and year blank.
		if (ti != null) {

			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;

		} else {

			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";

		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.scrollMainTextViewToTop();
		activity.showingTrackInfo = true;
		activity.clearPendingItem();
		activity.showDialog(2);
	}
}
