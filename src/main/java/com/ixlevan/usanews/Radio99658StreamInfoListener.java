package com.ixlevan.usanews;

/** Listener for stream info results. */
final class Radio99658StreamInfoListener implements StreamInfoTask.Listener {

	final Radio99658 radio;	// The activity this listener belongs to. 
    final AudioItem item;
    
    Radio99658StreamInfoListener(Radio99658 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String url, int which) {
		// Only these two codes record the url. Other codes leave lastHtml unchanged.
		if (which == -3 || which == -1) {
    		radio.lastHtml = url;
		}
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		// The stream info result is handed back to the activity together with the item it was
		// requested for.
		this.radio.showTrackInfo(this.item, trackInfo);
	}
}
