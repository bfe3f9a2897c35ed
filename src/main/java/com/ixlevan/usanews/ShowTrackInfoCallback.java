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
		radio.loadTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		// Null info blanks artist, album and year instead of keeping the previous track's values.
		// The Shoutcast text is always cleared on this path.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
