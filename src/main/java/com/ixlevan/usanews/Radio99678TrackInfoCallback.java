/*
 * Callback that receives track details for one item, clears the owner's pending lookup, copies the
 * item and details into the owner's track info fields, then shows dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99678TrackInfoCallback implements TrackInfoCallback {

	final/* synthetic */Radio99678 radio;

	final/* synthetic */AudioItem item;

	Radio99678TrackInfoCallback(final Radio99678 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo cache) {
		radio.removeDialog(3);
		radio.loadingTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so no values from an earlier lookup remain.
		if (cache != null) {
			radio.trackInfoArtist = cache.artist;
			radio.trackInfoAlbum = cache.album;
			radio.trackInfoYear = cache.year;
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
