package com.ixlevan.usanews;

final class Radio99660$16
    implements TrackInfoCallback
{

    final Radio99660 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown, once all track fields are filled.
        outer.removeDialog(3);
        Radio99660.clearTrackInfoLoading(outer);
        outer.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null.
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
        Radio99660.refreshTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Radio99660.prepareTrackInfoDisplay(outer);
        outer.showDialog(2);
    }

    Radio99660$16(Radio99660 radio99660, AudioItem audioitem)
    {
        outer = radio99660;
        item = audioitem;
    }
}
