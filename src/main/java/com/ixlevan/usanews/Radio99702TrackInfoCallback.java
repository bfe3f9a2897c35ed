/*
 * Handles a finished lookup for one track. It closes dialog 3 and clears the pending task and
 * item. It fills the info fields from the track and the result, then shows dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99702TrackInfoCallback implements TrackInfoCallback {
	final Radio99702 outer;
	final AudioItem track;

	Radio99702TrackInfoCallback(Radio99702 outer, AudioItem track) {
		this.outer = outer;
		this.track = track;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo shoutcast) {
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.infoTitle = this.track.title;
		// A null result blanks artist, album and year. infoShoutcast is blank on both branches.
		if (shoutcast != null) {
			outer.infoArtist = shoutcast.artist;
			outer.infoAlbum = shoutcast.album;
			outer.infoYear = shoutcast.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoShoutcast = "";
		outer.infoDescription = this.track.description;
		outer.infoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
