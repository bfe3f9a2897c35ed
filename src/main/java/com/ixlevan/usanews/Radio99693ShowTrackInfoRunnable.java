package com.ixlevan.usanews;

/* Shows the track info dialog filled only from the playlist item */
final class Radio99693ShowTrackInfoRunnable implements Runnable {
	final Radio99693 radio;
	final AudioItem item;
	
	Radio99693ShowTrackInfoRunnable(Radio99693 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
					
		radio.trackInfoTask = null;
		radio.gettingTrackInfoItem = null;
				
		/* fill fields with default content from playlist item */
		radio.trackInfoTitle = item.title;
		// Only the title and description come from the playlist item. Everything else is emptied.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum =  "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
 }
