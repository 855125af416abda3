package com.mivorio.dev842139.app956582;

/**
 * Fills the activity's track-info fields from the fetched info, then removes dialog 3 and shows
 * dialog 2.
 */
final class TrackInfoDialogCallback implements DialogCallback {

	TrackInfoDialogCallback(Audio517322 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	final Audio517322 activity;

	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo ti) {

		final Audio517322 thisOuter = activity;

		thisOuter.removeDialog(3);
		thisOuter.clearTrackInfoTask();

		thisOuter.trackInfoTitle = item.title;

		if (ti != null) {

			thisOuter.trackInfoArtist = ti.artist;
			thisOuter.trackInfoAlbum = ti.album;
			thisOuter.trackInfoYear = ti.year;

		} else {

			// Without a result the fields are cleared, so values from an earlier track do not
			// remain.
			thisOuter.trackInfoArtist = "";
			thisOuter.trackInfoAlbum = "";
			thisOuter.trackInfoYear = "";

		}
		thisOuter.trackInfoShoutcast = "";
		thisOuter.trackInfoDescription = item.description;
		thisOuter.scrollMainTextViewToTop();
		thisOuter.showingTrackInfo = true;
		thisOuter.clearPendingItem();
		thisOuter.showDialog(2);
	}
}
