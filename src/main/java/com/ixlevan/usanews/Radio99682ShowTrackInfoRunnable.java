/*
 * Runnable that shows dialog 2 for an item without looking up artist, album or year: those fields
 * and the shoutcast field are all set empty.
 */
package com.ixlevan.usanews;

final class Radio99682ShowTrackInfoRunnable
        implements Runnable
{

    Radio99682ShowTrackInfoRunnable(Radio99682 radio99682, AudioItem audioitem)
    {
        owner = radio99682;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll offset is reset to 0 for each item shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Radio99682 owner;

    final AudioItem item;
}
