/*
 * Fills the owner's track-info fields from the item alone, blanking artist, album, year and
 * shoutcast, then refreshes now-playing and shows dialog 2 after removing dialog 3.
 */
package com.ixlevan.usanews;

final class Radio99674ShowTrackInfo
	implements Runnable
{
	private final Radio99674 owner;
	private final AudioItem item;
	
	Radio99674ShowTrackInfo(Radio99674 gui, AudioItem item) {
		this.owner = gui;
		this.item  = item;
	}
			
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.saveListPosition();
		owner.restoreListPosition();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateNowPlaying();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
