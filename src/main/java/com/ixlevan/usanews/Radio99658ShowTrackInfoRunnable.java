package com.ixlevan.usanews;

/** Shows the track info dialog without track details. */
final class Radio99658ShowTrackInfoRunnable implements Runnable {

	final Radio99658 radio;	// The activity this runnable belongs to. 
	final AudioItem item;
	
    Radio99658ShowTrackInfoRunnable(Radio99658 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This gives the same result as a null track info in Radio99658TrackInfoCallback. The info fields are
		// filled before dialog 2 is shown.
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.trackInfoItem = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
