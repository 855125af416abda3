package com.mivorio.dev842139.app956582;

/**
 * Shows dialog 2 with only the item's title and description. It clears the artist, album and year
 * so no earlier track's values remain.
 */
final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio517322 activity;
		
	ShowTrackInfoRunnable(Audio517322 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	final AudioItem item;
	
	@Override
	public final void run() {

		final Audio517322 thisOuter = activity;

		thisOuter.removeDialog(3);
		thisOuter.clearTrackInfoTask();
		thisOuter.clearPendingItem();
		thisOuter.trackInfoTitle = item.title;
		thisOuter.trackInfoArtist = "";
		thisOuter.trackInfoAlbum = "";
		thisOuter.trackInfoYear = "";
		thisOuter.trackInfoShoutcast = "";
		thisOuter.trackInfoDescription = item.description;
		thisOuter.scrollMainTextViewToTop();
		thisOuter.showingTrackInfo = true;
		thisOuter.showDialog(2);
	}
}
