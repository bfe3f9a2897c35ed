/*
 * Opens dialog 2 in place of dialog 3 for one AudioItem with no lookup data, matching the
 * null-info branch of Radio99659TrackInfoCallback.
 */
package com.ixlevan.usanews;

final class Radio99659ShowTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Radio99659 outer;

	Radio99659ShowTrackInfoRunnable(Radio99659 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The task and the pending item are dropped before the fields are filled.
		outer.infoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
