package com.ixlevan.usanews;

final class Radio99664TrackInfoCallback implements TrackInfoCallback {

	final Radio99664 owner;
	final AudioItem item;

	Radio99664TrackInfoCallback(Radio99664 radio99664, AudioItem audioItem) {
		this.owner = radio99664;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Show track info dialog.
		owner.removeDialog(3);
		owner.removeTrackInfoListener();
		owner.trackInfoTitle = item.title;
		// A null result still shows dialog 2, with blank artist, album and year.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.currentAudioItem();
		owner.showingTrackInfo = true;
		// The listener is removed above and registered again here, so only one registration stays
		// active while dialog 2 is shown.
		owner.registerTrackInfoListener();
		owner.showDialog(2);
	}
}
