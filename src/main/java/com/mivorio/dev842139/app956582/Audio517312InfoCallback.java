/*
 * Handles the track-info result for one item by filling the owner's trackInfo fields and then
 * showing dialog 2. Title and description always come from the item, and the Shoutcast field is
 * always cleared. Artist, album and year come from the result, or become empty strings when the
 * result is null. Dialog 3 is removed first, and the fetch is ended only after every field is set.
 */
package com.mivorio.dev842139.app956582;

final class Audio517312InfoCallback implements DialogCallback
{
    final AudioItem item;
    final Audio517312 owner;

    Audio517312InfoCallback(Audio517312 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.scrollMainTextViewToTop();
        owner.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;

        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.ensureDescription();
        owner.showingTrackInfo = true;
        owner.endTrackInfoFetch();

        owner.showDialog(2);
    }
}
