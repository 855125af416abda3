/*
 * Bound to one Audio517319 screen and one item. Received info goes to showTrackInfo with that
 * item, and some error codes keep the returned HTML.
 */
package com.mivorio.dev842139.app956582;

final class Audio517319ItemCallback implements ItemPicker.Callback
{

	Audio517319ItemCallback(Audio517319 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastinfo)
	{
		outer.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only codes -3 and -1 keep the returned HTML. Any other code leaves lastBadHtml
		// unchanged.
		if (errorCode == -3 || errorCode == -1)
		{
			outer.lastBadHtml = html;
		}
	}

	final Audio517319 outer;
	final AudioItem item;
}
