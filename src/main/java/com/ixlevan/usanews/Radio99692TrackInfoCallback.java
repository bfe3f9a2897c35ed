/*
 * Handles a finished track info lookup for one item. It closes dialog 3, drops the pending task
 * and item, and copies the item's title and description. It also copies the result's artist, album
 * and year, then shows dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99692TrackInfoCallback implements TrackInfoCallback {
	final Radio99692 radio;
	final AudioItem item;

	Radio99692TrackInfoCallback(Radio99692 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings.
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
		radio.showDialog(2);
	}
}
