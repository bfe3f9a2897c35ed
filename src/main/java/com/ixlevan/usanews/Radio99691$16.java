package com.ixlevan.usanews;

final class Radio99691$16 implements TrackInfoCallback
{
    final Radio99691 radio;
    final AudioItem item;

    Radio99691$16(Radio99691 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
	@Override
	@SuppressWarnings("deprecation")
	public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.hideTrackInfoProgress();
        radio.trackInfoTitle = item.title;
        // Missing track info blanks artist, album and year, so values from an earlier track do not
        // remain.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Text is rebuilt before the display update and dialog, so both show the new values.
        radio.updateTrackInfoText();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoDisplay();
        radio.showDialog(2);
    }
}
