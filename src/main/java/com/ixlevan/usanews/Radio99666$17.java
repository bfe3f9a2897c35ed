package com.ixlevan.usanews;

/**
 * Fallback with no lookup data: only title and description come from the item; every other field
 * is blanked.
 */
final class Radio99666$17 implements Runnable {
	final Radio99666 radio;
	final AudioItem item;

	Radio99666$17(Radio99666 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.updatePlaybackUi();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.bindTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
