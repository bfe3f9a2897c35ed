/*
 * Shows dialog 2 for an AudioItem without track metadata. It removes dialog 3 and nulls
 * Radio99660's trackInfoTask and pendingTrackItem. It takes the title and description from the
 * item, blanks artist, album, year and shoutcast, and resets the scroll to the top before showing
 * the dialog.
 */
package com.ixlevan.usanews;

final class Radio99660ShowTrackInfoRunnable
    implements Runnable
{

    final Radio99660 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Radio99660ShowTrackInfoRunnable(Radio99660 radio99660, AudioItem audioitem)
    {
        outer = radio99660;
        item = audioitem;
    }
}
