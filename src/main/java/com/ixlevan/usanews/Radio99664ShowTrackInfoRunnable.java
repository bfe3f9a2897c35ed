/*
 * Runnable that closes dialog 3, clears the owner's pending track-info task and item, and opens
 * dialog 2 for an audio item using only its title and description, with the scroll position reset
 * to the top.
 */
package com.ixlevan.usanews;

final class Radio99664ShowTrackInfoRunnable implements Runnable {

	final Radio99664 owner;
	final AudioItem item;

	Radio99664ShowTrackInfoRunnable(Radio99664 radio99664, AudioItem audioItem) {
		this.owner = radio99664;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Same steps as the track info callback, except every fetched field stays blank.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
