/*
 * Shows dialog 2 for an AudioItem without track metadata. It removes Radio99667's dialog 3 and
 * nulls infoTask and trackInfoItem. It copies the item's title and description, blanks the other
 * text fields, resets scroll and sets showingTrackInfo.
 */
package com.ixlevan.usanews;

final class Radio99667ShowTrackInfoRunnable implements Runnable {
	final Radio99667 radio;
	final AudioItem item;

	Radio99667ShowTrackInfoRunnable(final Radio99667 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.infoTask = null; this.radio.trackInfoItem = null;
		this.radio.trackInfoTitle = this.item.title;
		final Radio99667 radio = this.radio;
		// The one empty string is shared by artist, album, year and shoutcast; the local radio is
		// the same object as this.radio.
		final String s = "";
		radio.trackInfoArtist = s;
		this.radio.trackInfoAlbum = s;
		this.radio.trackInfoYear = s;
		this.radio.trackInfoShoutcast = s;
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
