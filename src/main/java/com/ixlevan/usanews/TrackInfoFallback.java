/*
 * Runnable that clears the pending load and shows dialog 2 with only the item's title and
 * description, leaving artist, album, year and Shoutcast text blank.
 */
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
		radio.loadTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll position is reset so the new info starts at the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
