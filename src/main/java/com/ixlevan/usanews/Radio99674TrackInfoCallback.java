/*
 * Fills the owner's track-info fields from a lookup result plus the item's title and description,
 * then refreshes now-playing, restores the list position and shows dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99674TrackInfoCallback
	implements TrackInfoCallback
{
	private final Radio99674 owner;
	private final AudioItem item;

	Radio99674TrackInfoCallback(Radio99674 gui, AudioItem item) {
		this.owner = gui;
		this.item  = item;
	}
		
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.saveListPosition();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if(trackInfo != null) {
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
		owner.updateNowPlaying();
		owner.showingTrackInfo = true;
		owner.restoreListPosition(); 	
		owner.showDialog(2);
	}
}
