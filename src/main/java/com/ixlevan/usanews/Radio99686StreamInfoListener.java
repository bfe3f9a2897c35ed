package com.ixlevan.usanews;

final class Radio99686StreamInfoListener implements StreamInfoTask.Listener {
	
    final Radio99686 radio;
    final AudioItem item;
	
	Radio99686StreamInfoListener(final Radio99686 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}
	
	@Override public final void onResult(TrackInfo2 result) {
		this.radio.showTrackInfo(this.item, result);
	}
	
	
	
	@Override
	public final void onError(String url, int responseCode) {
		// Keep the queried URL for these two error codes
		switch(responseCode) {
		case -3:
		case -1:
			// Overwrites any earlier URL. Other codes leave lastHtml unchanged.
			this.radio.lastHtml = url;
			break;
		default: break;
		}
	}
}
