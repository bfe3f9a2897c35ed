/*
 * Runnable that presents an item in dialog 2 without any artist, album or year, after removing
 * dialog 3 and clearing the owner's pending task and item.
 */
package com.ixlevan.usanews;

final class Radio99685ShowTrackInfoRunnable implements Runnable {
	final Radio99685 outer;
	final AudioItem item;

	Radio99685ShowTrackInfoRunnable(Radio99685 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.trackInfoShowing = true;
		outer.showDialog(2);
	}
}
