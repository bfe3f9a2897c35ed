package com.ixlevan.usanews;

final class Radio99662StreamInfoListener
    implements StreamInfoTask.Listener
{

    final Radio99662 radio;
    final AudioItem item;

    Radio99662StreamInfoListener(Radio99662 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        radio.showTrackInfoAsync(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the stream's address in lastBadHtml. Any other code is ignored.
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }
}
