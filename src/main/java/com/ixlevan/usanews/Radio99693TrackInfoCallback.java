package com.ixlevan.usanews;

/* Shows the track info dialog once the track info lookup has finished */
final class Radio99693TrackInfoCallback implements TrackInfoCallback {
	final Radio99693 radio;
	final AudioItem item;
	
	Radio99693TrackInfoCallback(Radio99693 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Dialog 3 is removed and the pending lookup is cleared before dialog 2 is shown.
		radio.removeDialog(3);
		
		radio.trackInfoTask = null;
		radio.gettingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		}
		else {
			
			/* track info could not be found */ 
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum =  "";
			radio.trackInfoYear = "";
		}
		
		// The shoutcast field is always cleared, whatever the lookup returned.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
 }
