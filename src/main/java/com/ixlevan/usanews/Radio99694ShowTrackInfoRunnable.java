/*
 * Fills the track info fields from the audio item only, leaving the metadata blank. It also clears
 * the pending lookup references, then replaces dialog 3 with dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99694ShowTrackInfoRunnable implements Runnable {

	Radio99694ShowTrackInfoRunnable(Radio99694 radio99694, AudioItem audioitem) {
		super();
		owner = radio99694;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// No track info exists here, so artist, album, year and shoutcast are all "".
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	final Radio99694 owner;

	final AudioItem item;
}
