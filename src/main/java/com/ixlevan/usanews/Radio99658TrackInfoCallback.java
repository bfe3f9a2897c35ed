package com.ixlevan.usanews;

/** Listener for track info. */
final class Radio99658TrackInfoCallback implements TrackInfoCallback {

	final Radio99658 radio;	// The activity this listener belongs to. 
    final AudioItem item;
    
    Radio99658TrackInfoCallback(Radio99658 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo2) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.trackInfoItem = null;
		this.radio.trackInfoTitle = this.item.title;
		// With no track info, artist, album and year are blanked, so only the item title and
		// description are shown.
		if (trackInfo2 != null) {
			this.radio.trackInfoArtist = trackInfo2.artist;
			this.radio.trackInfoYear = trackInfo2.year;
			this.radio.trackInfoAlbum = trackInfo2.album;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoYear = "";
			this.radio.trackInfoAlbum = "";
		}
		// The stream details are always cleared, whatever the track info holds.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}

}
