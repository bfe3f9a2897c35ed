/*
 * Replaces dialog 3 with dialog 2 for one audio item, clearing the pending request fields first
 * and setting every field before showDialog(2) is called.
 */
package com.ixlevan.usanews;

/**
 * Shows track info built only from the item's title and description.
 */
final class Radio99681ShowTrackInfoRunnable implements Runnable {
	final Radio99681 owner;
	final AudioItem item;

	Radio99681ShowTrackInfoRunnable(Radio99681 radio99681, AudioItem audioItem) {
		this.owner = radio99681;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Nulling trackInfoTask and pendingTrackInfoItem ends the outstanding request for this
		// item.
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// The scroll position goes back to 0 for each new item.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
