/*
 * Shows dialog 2 for an AudioItem with only its own title and description. Each run removes dialog
 * 3 and nulls Radio99662's pendingLoader and pendingTrack. It blanks artist, album, year and
 * shoutcast, resets scroll to zero, and sets showingTrackInfo.
 */
package com.ixlevan.usanews;

final class Radio99662ShowTrackInfoRunnable
    implements Runnable
{

    final Radio99662 radio;
    final AudioItem item;

    Radio99662ShowTrackInfoRunnable(Radio99662 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.pendingLoader = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
