package com.ixlevan.usanews;

/** 
 * Runnable that clears and sets the track info fields and displays the
 * track info dialog.
 */
final class Radio99701ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	
	/** 
	 * @param item
	 *        the item whose track info is being shown
	 */
	Radio99701ShowTrackInfoRunnable(Radio99701 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/** Clear, set and save track info fields, then display track info dialog. */
	@Override
	public final void run() {
		radio.removeDialog(3);
		
		// Clear and set the track info fields
		radio.pendingTrackTask = null;
		radio.pendingTrack = null;
		// Artist, album and year stay blank because no track info exists here.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.trackInfoScrollY = 0;
		
		// Show the track info dialog
		radio.trackInfoShowing = true;
		radio.showDialog(2);
	}
	
	final Radio99701 radio;
}
