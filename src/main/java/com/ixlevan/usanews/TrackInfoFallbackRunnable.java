package com.ixlevan.usanews;

final class TrackInfoFallbackRunnable implements Runnable
{
	final Radio99677 radio;
	final AudioItem item;
	
	TrackInfoFallbackRunnable (Radio99677 radio, AudioItem item) 
	{
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Does the same as Radio99677LoadedCallback without track info: only title and description are
	 * filled, and other fields are cleared.
	 */
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfo = null;
  	
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		
		radio.trackInfoDescription = item.description;
		
		radio.trackInfoScrollY = 0;
		
		radio.showingTrackInfo = true;
    	
    	radio.showDialog(2);	
    	
	}
}
