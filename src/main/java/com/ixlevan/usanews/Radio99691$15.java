package com.ixlevan.usanews;

final class Radio99691$15 implements PlaylistCallbacks.PlaylistListener
{
    final Radio99691 radio;
    final AudioItem item;

    Radio99691$15(Radio99691 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    // region // PlaylistListener implementation ----------------
	@Override
	public final void onResult(PlaylistResult result)
    {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onPageReceived(String s, int i)
    {
        // Only codes -3 and -1 store the page. Any other code keeps the previous
        // radio.lastPageHtml.
        if (i == -3 || i == -1)
            radio.lastPageHtml = s;
    }
}
