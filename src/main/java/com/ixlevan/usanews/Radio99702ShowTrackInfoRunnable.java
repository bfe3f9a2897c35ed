/*
 * Swaps dialog 3 for dialog 2 after filling the info fields from the track's title and
 * description. The pending task and item are cleared.
 */
package com.ixlevan.usanews;

final class Radio99702ShowTrackInfoRunnable implements Runnable {
	final Radio99702 outer;
	final AudioItem track;

	Radio99702ShowTrackInfoRunnable(Radio99702 outer, AudioItem track) {
		this.outer = outer;
		this.track = track;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.infoTitle = this.track.title;
		// Artist, album, year and shoutcast stay empty, as this runnable has no lookup result.
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = this.track.description; 
		outer.infoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
