package com.ixlevan.usanews;

final class ShowTrackInfoCallback implements TrackInfoCallback {

	final Radio99698 radio;
	final AudioItem item;

	ShowTrackInfoCallback(final Radio99698 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.updateFavoriteButton();
		radio.trackTitle = item.title;
		// Null info blanks artist, album and genre instead of keeping the previous track's values.
		// The comment is always cleared before playTrack runs.
		if (info != null) {
			radio.trackArtist = info.artist;
			radio.trackAlbum = info.album;
			radio.trackGenre = info.genre;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackGenre = "";
		}
		radio.trackComment = "";
		radio.trackDescription = item.description;
		radio.playTrack();
		radio.trackInfoDialogShown = true;
		radio.updateArtwork();
		radio.showDialog(2);
	}
}
