package com.ixlevan.usanews;

final class Radio99694TrackInfoCallback implements TrackInfoCallback {

	Radio99694TrackInfoCallback(Radio99694 radio99694, AudioItem audioitem) {
		super();
		owner = radio99694;
		item = audioitem;
	}

	/**
	 * This is called when the ID3 track info has been retrieved.
	 *
	 * @param trackinfo The result of the call.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown. A null trackinfo blanks artist, album and
		// year, and the Shoutcast field is always cleared.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Every field is set before the dialog opens, scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	final Radio99694 owner;

	final AudioItem item;
}
