package com.ixlevan.usanews;

final class Radio99666$16 implements TrackInfoCallback {
	final Radio99666 radio;
	final AudioItem item;

	Radio99666$16(Radio99666 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfo();

		// Title and description always come from the item. A null trackInfo blanks artist, album
		// and year, so earlier values do not linger.
		radio.trackTitle = item.title;
		
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}

		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.bindTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.updatePlaybackUi();
		radio.showDialog(2);
	}
}
