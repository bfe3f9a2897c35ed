package com.ixlevan.usanews;

final class Radio99685TrackInfoCallback implements TrackInfoCallback {
	final Radio99685 outer;
	final AudioItem item;

	Radio99685TrackInfoCallback(Radio99685 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;

		outer.trackInfoTitle = item.title;
		// Without trackInfo the fields are blanked, so values from an earlier item are never
		// shown. Fields must be set before showDialog(2).
		if (null != trackInfo) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.trackInfoShowing = true;
		outer.showDialog(2);
	}
}
