package com.ixlevan.usanews;

final class Radio99686$15 implements PlaylistTask.PlaylistListener {
	
    final Radio99686 radio;
    final AudioItem item;
	
	Radio99686$15(final Radio99686 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}
	
	@Override public final void onResult(PlaylistResult result) {
		this.radio.showTrackInfo(this.item, result);
	}
	
	
	
	@Override
	public final void onResponse(String html, int responseCode) {
		// Keep the response text for these two error codes
		switch(responseCode) {
		case -3:
		case -1:
			// Overwrites any earlier text. Other codes leave lastHtml unchanged.
			this.radio.lastHtml = html;
			break;
		default: break;
		}
	}
}
