/*
 * Links an item picker back to its owner for one item. Shoutcast info is passed to the owner along
 * with that item, and errors only record the failing URL.
 */
package com.mivorio.dev842139.app956582;

final class Audio517311ItemCallback implements ItemPicker.Callback
{
    final AudioItem item;
    final Audio517311 owner;

    Audio517311ItemCallback(Audio517311 owner,
                            AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info)
    {
        owner.onShoutcastInfoLoaded(item, info);
    }

    @Override
    public final void onError(final String url, final int errorCode)
    {
        // Only codes -3 and -1 store the URL; every other code leaves lastFailedUrl unchanged.
        if(errorCode == -3 || errorCode == -1)
        {
            owner.lastFailedUrl = url;
        }
    }

}
