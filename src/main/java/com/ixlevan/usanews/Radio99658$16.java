package com.ixlevan.usanews;

/** Listener for track info. */
final class Radio99658$16 implements TrackInfoCallback {

	final Radio99658 radio;	// The activity this listener belongs to. 
    final AudioItem item;
    
    Radio99658$16(Radio99658 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo2) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		this.radio.removeDialog(3);
		com.ixlevan.usanews.Radio99658.access$5200(this.radio);
		this.radio.infoName = this.item.name;
		// With no track info, artist, title and album are blanked, so only the item name and
		// description are shown.
		if (trackInfo2 != null) {
			this.radio.infoArtist = trackInfo2.artist;
			this.radio.infoTitle = trackInfo2.title;
			this.radio.infoAlbum = trackInfo2.album;
		}
		else {
			this.radio.infoArtist = "";
			this.radio.infoTitle = "";
			this.radio.infoAlbum = "";
		}
		// The comment is always cleared, whatever the track info holds.
		this.radio.infoComment = "";
		this.radio.infoDescription = this.item.description;
		com.ixlevan.usanews.Radio99658.access$5000(this.radio);
		this.radio.trackInfoShown = true;
		com.ixlevan.usanews.Radio99658.access$5400(this.radio);
		this.radio.showDialog(2);
	}

}
