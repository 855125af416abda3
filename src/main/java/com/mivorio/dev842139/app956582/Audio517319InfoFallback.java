/*
 * Runnable for an Audio517319 item without a tag read. It clears the task and the pending item,
 * then shows dialog 2 built from the item alone.
 */
package com.mivorio.dev842139.app956582;

final class Audio517319InfoFallback
	implements Runnable
{

	Audio517319InfoFallback(Audio517319 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	/**
	 * Fallback path that shows the item's title and description with every other track field
	 * cleared.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio517319.clearTrackInfoTask(outer);
		// Cleared before the fields are written, whereas the tag read path clears it last.
		Audio517319.clearPendingItem(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio517319.scrollMainTextViewToTop(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio517319 outer;
	final AudioItem item;
}
