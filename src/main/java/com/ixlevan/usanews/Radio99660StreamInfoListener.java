package com.ixlevan.usanews;

final class Radio99660StreamInfoListener
    implements StreamInfoTask.Listener
{

    final Radio99660 outer;
    final AudioItem item;

    @Override
    public final void onResult(TrackInfo2 playlistresult)
    {
        outer.showTrackInfo(item, playlistresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the URL in lastBadUrl; other codes are
        // ignored.
        if (i == -3 || i == -1)
        {
            outer.lastBadUrl = s;
        }
    }

    /**
     * Keeps the activity and the item whose stream info is being read.
     */
    Radio99660StreamInfoListener(Radio99660 radio99660, AudioItem audioitem)
    {
        outer = radio99660;
        item = audioitem;
    }
}
