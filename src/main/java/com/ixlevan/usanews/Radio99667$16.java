package com.ixlevan.usanews;

final class Radio99667$16 implements TrackMetadataListener {
	final Radio99667 radio;
	final AudioItem item;

	Radio99667$16(final Radio99667 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		// Dialog 3 is closed and the request stopped before dialog 2 is shown, so both are never
		// open together.
		this.radio.removeDialog(3);
		this.radio.stopTrackInfoRequest();
		this.radio.trackInfoTitle = this.item.title;
		if (metadata != null) {
			this.radio.trackInfoArtist = metadata.artist;
			this.radio.trackInfoAlbum = metadata.album;
			this.radio.trackInfoYear = metadata.year;
		} else {
			// Blanking clears the artist, album and year left over from a previous track.
			final Radio99667 radio = this.radio;
			final String s = "";
			radio.trackInfoArtist = s;
			this.radio.trackInfoAlbum = s;
			this.radio.trackInfoYear = s;
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// The text is rebuilt before the dialog is prepared and shown, so it reflects the fields
		// set above.
		this.radio.updateTrackInfoText();
		this.radio.showingTrackInfo = true;
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
