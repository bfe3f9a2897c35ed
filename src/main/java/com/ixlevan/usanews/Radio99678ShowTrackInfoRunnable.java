/*
 * Shows dialog 2 for one audio item using only its title and description, after removing dialog 3
 * and clearing the pending request fields.
 */
package com.ixlevan.usanews;

final class Radio99678ShowTrackInfoRunnable implements Runnable {

	final/* synthetic */Radio99678 radio;

	final/* synthetic */AudioItem item;

	Radio99678ShowTrackInfoRunnable(final Radio99678 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.loadingTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = item.title;
		// Empty strings, not nulls, overwrite whatever an earlier track left in these fields.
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
