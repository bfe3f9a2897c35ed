/*
 * Callback that ends a pending track lookup on the owner: it removes dialog 3, copies the item's
 * title and description plus any artist, album and year into the owner's fields, and shows dialog
 * 2 last.
 */
package com.ixlevan.usanews;

final class Radio99681TrackInfoCallback implements TrackInfoCallback {
	final Radio99681 owner;
	final AudioItem item;

	Radio99681TrackInfoCallback(Radio99681 radio99681, AudioItem audioItem) {
		this.owner = radio99681;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		// Clears the pending request before the new values are filled in.
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// With a null trackInfo these three fields become empty strings rather than keeping older
		// values.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
