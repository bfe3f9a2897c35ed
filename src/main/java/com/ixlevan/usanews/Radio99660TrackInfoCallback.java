/*
 * Completes a track-info lookup for one AudioItem on Radio99660. It removes dialog 3, drops the
 * task and pending-item references, and writes title, artist, album, year, shoutcast, description
 * and scroll position into the shared fields before showing dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99660TrackInfoCallback
    implements TrackInfoCallback
{

    final Radio99660 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        // With a null result, artist, album and year become empty strings instead of keeping the
        // previous item's values; the title still comes from the item.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // showingTrackInfo is already true and every field is already written when dialog 2 is
        // requested.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Radio99660TrackInfoCallback(Radio99660 radio99660, AudioItem audioitem)
    {
        outer = radio99660;
        item = audioitem;
    }
}
