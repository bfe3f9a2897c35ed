/*
 * Finishes a track-info lookup for one AudioItem on Radio99666. It removes dialog 3, nulls the
 * task and pending item, and writes the track-info fields, using empty strings when no TrackInfo
 * came back. It then calls updatePlaybackUi and shows dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99666TrackInfoCallback implements TrackInfoCallback {
	final Radio99666 radio;
	final AudioItem item;

	Radio99666TrackInfoCallback(Radio99666 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null; radio.pendingTrackItem = null;

		radio.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// Unlike the show runnable, updatePlaybackUi runs here after showingTrackInfo is set and
		// just before dialog 2 is shown.
		radio.updatePlaybackUi();
		radio.showDialog(2);
	}
}
