/*
 * Callback that completes a track lookup for one item: it clears the owner's pending task and
 * track, sets title, description and, when given, artist, album and year, then shows dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99686TrackInfoCallback implements TrackInfoCallback {
	
    final Radio99686 radio;
    final AudioItem item;
	
	Radio99686TrackInfoCallback(final Radio99686 radio, final AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}
	
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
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
