/*
 * Applies a finished track-info lookup for one AudioItem to Radio99667. It removes dialog 3 and
 * nulls infoTask and trackInfoItem. It fills the title and description from the item and artist,
 * album and year from the metadata, then shows dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99667TrackInfoCallback implements TrackInfoCallback {
	final Radio99667 radio;
	final AudioItem item;

	Radio99667TrackInfoCallback(final Radio99667 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo metadata) {
		this.radio.removeDialog(3);
		this.radio.infoTask = null; this.radio.trackInfoItem = null;
		this.radio.trackInfoTitle = this.item.title;
		// Non-null metadata is copied field by field as it is, so a null artist, album or year
		// inside it stays null.
		if (metadata != null) {
			this.radio.trackInfoArtist = metadata.artist;
			this.radio.trackInfoAlbum = metadata.album;
			this.radio.trackInfoYear = metadata.year;
		} else {
			// With no metadata, all three fields get the same empty string through the local alias
			// of this.radio.
			final Radio99667 radio = this.radio;
			final String s = "";
			radio.trackInfoArtist = s;
			this.radio.trackInfoAlbum = s;
			this.radio.trackInfoYear = s;
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// A newly opened dialog starts at the top; preparing it fills the views from the fields
		// set above.
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
