package com.ixlevan.usanews;

final class Radio99660$15
    implements PlaylistResolver.PlaylistListener
{

    final Radio99660 outer;
    final AudioItem item;

    @Override
    public final void onItemResolved(PlaylistResult playlistresult)
    {
        outer.showTrackInfo(item, playlistresult);
    }

    @Override
    public final void onResolveError(String s, int i)
    {
        // Only resolver error codes -3 and -1 record the URL in lastBadUrl; other codes are
        // ignored.
        if (i == -3 || i == -1)
        {
            outer.lastBadUrl = s;
        }
    }

    /**
     * Keeps the activity and the item whose playlist is being resolved.
     */
    Radio99660$15(Radio99660 radio99660, AudioItem audioitem)
    {
        outer = radio99660;
        item = audioitem;
    }
}
