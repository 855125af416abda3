package com.mivorio.dev842139.app956582;

/**
 * Passes a live stream's status for one audio item back to the activity.
 */
final class TrackInfoItemListener implements ItemPicker.Callback {
	
	final Audio517322 activity;

	TrackInfoItemListener(Audio517322 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void onInfoReceived(ShoutcastInfo loadedItem) {

		final Audio517322 thisOuter = activity;

		thisOuter.showTrackInfo(item, loadedItem);
	}

	@Override
	public final void onError(final String html, final int sequence) {
		// The HTML is kept only for these two sequence values. Other errors are ignored.
		if (sequence == -3 || sequence == -1) {
			activity.lastBadHtml = html;
		}
	}
}
