/*
 * Clears Radio99699's pending track-info request and sets its track-info fields to the item's
 * title and description with blank artist, album, year and shoutcast. It then removes dialog 3 and
 * shows dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99699ShowTrackInfoTask implements Runnable {

	final Radio99699 owner;
	final AudioItem item;

	Radio99699ShowTrackInfoTask(final Radio99699 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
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
