package com.ixlevan.usanews;

/* Receives the result of a lookup for the given audio item */
final class Radio99693StreamInfoListener implements StreamInfoTask.Listener {
	final Radio99693 radio;
	final AudioItem item;
	
	Radio99693StreamInfoListener(Radio99693 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 result) {
		// The lookup result is passed on unchanged. Any null handling is left to showTrackInfo.
		radio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int responseCode) {
		// keep the url only for the codes -3 and -1
		if ( (responseCode == -3) || (responseCode == -1) ) {
			radio.lastTrackInfoHtml = url;
		}
	} 
 }
