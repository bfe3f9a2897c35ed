/*
 * Callback that receives fetched track info for an audio item, closes dialog 3, clears the owner's
 * pending task and item, and fills the owner's track fields before opening dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99664TrackInfoCallback implements TrackInfoCallback {

	final Radio99664 owner;
	final AudioItem item;

	Radio99664TrackInfoCallback(Radio99664 radio99664, AudioItem audioItem) {
		this.owner = radio99664;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Show track info dialog.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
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
		// The scroll position is reset so each newly shown dialog starts at the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
