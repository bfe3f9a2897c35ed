package com.ixlevan.usanews;

final class Radio99681$16 implements TrackInfoCallback {
	final Radio99681 owner;
	final AudioItem item;

	Radio99681$16(Radio99681 radio99681, AudioItem audioItem) {
		this.owner = radio99681;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		// Clears the old values before the new ones are filled in.
		Radio99681.resetTrackInfo(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// With no track info, artist, album and year are blank. Title and description still come
		// from the item.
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
		Radio99681.applyTrackInfo(this.owner);
		// Set before the views are refreshed and the dialog is shown.
		this.owner.showingTrackInfo = true;
		Radio99681.refreshTrackInfoViews(this.owner);
		this.owner.showDialog(2);
	}
}
