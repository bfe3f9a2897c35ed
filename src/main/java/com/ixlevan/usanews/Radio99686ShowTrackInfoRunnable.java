/*
 * Shows dialog 2 for one audio item using only its title and description, after removing dialog 3
 * and clearing pendingTask and pendingTrack.
 */
package com.ixlevan.usanews;

final class Radio99686ShowTrackInfoRunnable implements Runnable {
	
    final Radio99686 radio;
    final AudioItem item;
	
	Radio99686ShowTrackInfoRunnable(final Radio99686 radio, final AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}
	
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		// Blank strings overwrite values left from an earlier track.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
