/*
 * Shows the track info dialog for an item from its title and description only. It removes dialog
 * 3, clears the pending task and item, blanks artist, album, year and shoutcast, then shows dialog
 * 2.
 */
package com.mivorio.dev842139.app956582;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio517322 activity;
		
	ShowTrackInfoRunnable(Audio517322 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	final AudioItem item;
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.clearPendingItem();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.scrollMainTextViewToTop();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
