/*
 * Shows dialog 2 for an AudioItem without metadata. Here updatePlaybackUi runs right after
 * trackInfoTask and pendingTrackItem are nulled, before any track-info field is written. The item
 * supplies title and description, and the other text fields are blanked.
 */
package com.ixlevan.usanews;

final class Radio99666ShowTrackInfoRunnable implements Runnable {
	final Radio99666 radio;
	final AudioItem item;

	Radio99666ShowTrackInfoRunnable(Radio99666 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null; radio.pendingTrackItem = null;
		radio.updatePlaybackUi();
		radio.trackInfoTitle = item.title;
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
