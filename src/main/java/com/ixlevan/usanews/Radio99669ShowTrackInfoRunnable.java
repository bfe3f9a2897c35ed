/*
 * Shows dialog 2 for an AudioItem with no lookup result. It removes dialog 3, nulls Radio99669's
 * pendingTask and pendingItem, and takes the title and description from the item. It blanks the
 * other text fields and resets scroll.
 */
package com.ixlevan.usanews;

final class Radio99669ShowTrackInfoRunnable implements Runnable {
	final Radio99669 radio;
	final AudioItem item;
	
	Radio99669ShowTrackInfoRunnable(Radio99669 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		this.radio.pendingTask = null;
		this.radio.pendingItem = null;
		this.radio.trackInfoTitle = item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
