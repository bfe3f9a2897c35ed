/*
 * Copies one AudioItem's track-info lookup result into the Radio99675 activity's track-info
 * fields, then shows dialog 2. It first removes dialog 3 and clears the activity's remoteTask and
 * gettingTrackInfo references. A null result blanks artist, album and year, so values from an
 * earlier track don't remain.
 */
package com.ixlevan.usanews;

final class ItemTrackInfoCallback implements TrackInfoCallback {
    final Radio99675 parent;
    final AudioItem item;

    ItemTrackInfoCallback(Radio99675 radio, AudioItem audioitem) {
        super();
        parent = radio;
        item = audioitem;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		parent.removeDialog(3);
		parent.remoteTask = null;
		parent.gettingTrackInfo = null;
		parent.trackInfoTitle = item.title;
		if (trackinfo != null) {
		    parent.trackInfoArtist = trackinfo.artist;
		    parent.trackInfoAlbum = trackinfo.album;
		    parent.trackInfoYear = trackinfo.year;
		} else {
		    parent.trackInfoArtist = "";
		    parent.trackInfoAlbum = "";
		    parent.trackInfoYear = "";
		}
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = item.description;
		// The scroll position is reset only after every field is set, and before the dialog opens.
		parent.trackInfoScrollY = 0;
		parent.showingTrackInfo = true;
		parent.syncPlayerUi();
		parent.showDialog(2);
	}

}
