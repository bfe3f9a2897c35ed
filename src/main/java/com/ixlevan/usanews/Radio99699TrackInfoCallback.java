/*
 * Fills Radio99699's track-info fields from a TrackInfo result for one audio item, clears the
 * pending request, then removes dialog 3 and shows dialog 2 with the scroll reset to the top. A
 * null result leaves artist, album and year blank, and the title and description always come from
 * the item.
 */
package com.ixlevan.usanews;

final class Radio99699TrackInfoCallback implements TrackInfoCallback {

	final Radio99699 owner;
	final AudioItem item;

	Radio99699TrackInfoCallback(final Radio99699 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
