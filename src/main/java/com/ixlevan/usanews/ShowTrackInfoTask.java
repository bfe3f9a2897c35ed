/*
 * Shows the track-info dialog for an AudioItem using only its own title and description, with
 * artist, album, year and shoutcast left blank. Unlike ItemTrackInfoCallback, it syncs the player
 * UI before showingTrackInfo is set.
 */
package com.ixlevan.usanews;

final class ShowTrackInfoTask implements Runnable {
    final Radio99675 parent;
    final AudioItem item;

    ShowTrackInfoTask(Radio99675 radio, AudioItem audioitem) {
        super();
        parent = radio;
        item = audioitem;
    }

	@Override
	public final void run() {
		parent.removeDialog(3);
		parent.remoteTask = null;
		parent.gettingTrackInfo = null;
		parent.syncPlayerUi();
		parent.trackInfoTitle = item.title;
		parent.trackInfoArtist = "";
		parent.trackInfoAlbum = "";
		parent.trackInfoYear = "";
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = item.description;
		parent.trackInfoScrollY = 0;
		parent.showingTrackInfo = true;
		parent.showDialog(2);
	}

}
