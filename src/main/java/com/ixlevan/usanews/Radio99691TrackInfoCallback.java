/*
 * Handles the result of a track info lookup for one audio item. It closes dialog 3, clears the
 * activity's task and pending track, and fills title and description from the item. Artist, album
 * and year come from the result, and are blank when it is null. It then shows dialog 2 with the
 * filled fields.
 */
package com.ixlevan.usanews;

final class Radio99691TrackInfoCallback implements TrackInfoCallback
{
    final Radio99691 radio;
    final AudioItem item;

    Radio99691TrackInfoCallback(Radio99691 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
	/**
	 * removeDialog and showDialog are deprecated Activity methods, and the annotation silences
	 * those warnings.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        // For a null result, all three metadata fields get "" so none is left null.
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
        // The dialog opens scrolled to the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
