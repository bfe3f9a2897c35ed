/*
 * Ends a track-info lookup for one AudioItem on Radio99669. It removes dialog 3, nulls pendingTask
 * and pendingItem, and writes the title, description and the lookup's artist, album and year into
 * the shared fields. It then shows dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99669TrackInfoCallback implements TrackInfoCallback {
	final Radio99669 radio;
	final AudioItem item;
	
	Radio99669TrackInfoCallback(Radio99669 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		this.radio.pendingTask = null;
		this.radio.pendingItem = null;
		this.radio.trackInfoTitle = item.title;
		// A null result leaves album, artist and year as empty strings rather than their prior
		// values.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
