package com.ixlevan.usanews;

final class TrackInfoFallback implements Runnable {

	final Radio99698 radio;
	final AudioItem item;

	TrackInfoFallback(final Radio99698 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.updateFavoriteButton();
		radio.updateArtwork();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackGenre = "";
		radio.trackComment = "";
		radio.trackDescription = item.description;
		radio.playTrack();
		radio.trackInfoDialogShown = true;
		radio.showDialog(2);
	}
}
