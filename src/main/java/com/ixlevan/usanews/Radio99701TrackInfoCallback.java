package com.ixlevan.usanews;

/**
 * Fills the track info fields from the received track info and shows
 * the track info dialog.
 */
final class Radio99701TrackInfoCallback implements TrackInfoCallback
{
    final AudioItem item;

    /**
     * @param item
     *        the track whose info is to be shown
     */
    Radio99701TrackInfoCallback(Radio99701 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
	}


	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		radio.removeDialog(3);
		radio.pendingTrackTask = null;
		radio.pendingTrack = null;

		// Put the info into the track info fields
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			// A null trackInfo blanks these fields, so values from an earlier track are not shown.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		// Save and show
		radio.trackInfoScrollY = 0;
		radio.trackInfoShowing = true;
		radio.showDialog(2);

    }
    
    final Radio99701 radio;
}
