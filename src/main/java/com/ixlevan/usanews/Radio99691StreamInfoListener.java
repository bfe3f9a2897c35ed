package com.ixlevan.usanews;

final class Radio99691StreamInfoListener implements StreamInfoTask.Listener
{
    final Radio99691 radio;
    final AudioItem item;

    Radio99691StreamInfoListener(Radio99691 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    // region // StreamInfoTask.Listener implementation ----------------
	@Override
	public final void onResult(TrackInfo2 result)
    {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the stream url. Any other code keeps the previous
        // radio.lastPageHtml.
        if (i == -3 || i == -1)
            radio.lastPageHtml = s;
    }
}
