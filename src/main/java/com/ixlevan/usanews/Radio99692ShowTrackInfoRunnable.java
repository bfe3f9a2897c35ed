/*
 * Sets the activity's track info fields from one audio item, with no lookup data, and shows dialog
 * 2 in place of dialog 3.
 */
package com.ixlevan.usanews;

final class Radio99692ShowTrackInfoRunnable  implements Runnable {
	final Radio99692 radio;
	final AudioItem item;

	Radio99692ShowTrackInfoRunnable(Radio99692 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback that fills the dialog with only the item's title and description.
		radio.removeDialog(3);
		// The pending task and item are released from the activity.
		radio.pendingTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		// These four fields are emptied rather than left holding earlier values.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Scroll offset 0 opens the dialog at its top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
