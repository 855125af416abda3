/*
 * Fills the owner's track-info fields from the item alone and shows dialog 2, with no track-info
 * result involved. It removes dialog 3, scrolls to the top and ends the fetch first. It then
 * blanks artist, album, year and Shoutcast and marks track info as showing.
 */
package com.mivorio.dev842139.app956582;

final class Audio517312InfoFallback implements Runnable
{
    final AudioItem item;
    final Audio517312 owner;

    Audio517312InfoFallback(Audio517312 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.scrollMainTextViewToTop();
        owner.endTrackInfoFetch();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.ensureDescription();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
