/*
 * Copies the tag read for one Audio517319 item, plus its title and description, into the screen's
 * trackInfo* fields, and opens dialog 2 after closing dialog 3.
 */
package com.mivorio.dev842139.app956582;

final class Audio517319InfoCallback
	implements DialogCallback
{

	Audio517319InfoCallback(Audio517319 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		Audio517319.clearTrackInfoTask(outer);
		outer.trackInfoTitle = item.title;
		// A null result clears artist, album and year so that no values from an earlier track
		// remain.
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Tags hold no Shoutcast status, so this field is blanked on every call.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio517319.scrollMainTextViewToTop(outer);
		outer.showingTrackInfo = true;
		// The pending item is cleared after all fields are set, just before the dialog opens.
		Audio517319.clearPendingItem(outer);
		outer.showDialog(2);
	}

	final Audio517319 outer;
	final AudioItem item;
}
