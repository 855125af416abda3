/*
 * Passes a Shoutcast lookup's outcome for one item to an Audio517325 screen. The info goes to
 * showTrackInfo together with that item; for two error codes the failing URL goes to lastBadUrl.
 */
package com.mivorio.dev842139.app956582;

/**
 * Callback for loading Shoutcast info for one item; on success it shows that item's track info.
 */
final class Audio517325ItemCallback implements ItemPicker.Callback {	    	
	@Override
	public void onInfoReceived(ShoutcastInfo shoutcastInfo) {
    audio.showTrackInfo(item, shoutcastInfo);
	}
	  
	@Override
	public void onError(String url, int errorCode) {
    // Only error codes -1 and -3 record the URL in lastBadUrl; other codes leave it unchanged.
    if (errorCode == -3 || errorCode == -1) {
      audio.lastBadUrl = url;
    }
	}
	
	final AudioItem item;
	final Audio517325 audio;
	
	Audio517325ItemCallback(Audio517325 audio517325,
      AudioItem item) {
    this.audio = audio517325;
    this.item = item;
  }
	
}
