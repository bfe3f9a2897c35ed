/*
 * Applies a track-info lookup's outcome for one AudioItem to Radio99662. It removes dialog 3,
 * nulls pendingLoader and pendingTrack, and fills the track-info fields from the item and the
 * lookup. Only after every field is written does it show dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99662TrackInfoCallback
    implements TrackInfoCallback
{

    final Radio99662 radio;
    final AudioItem item;

    Radio99662TrackInfoCallback(Radio99662 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.pendingLoader = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        // A null TrackInfo is treated as "no metadata": artist, album and year are set to empty
        // strings so none of them stays null or stale.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
