/*
 * Sends one AudioItem's stream-info outcome to Radio99669: results go to showTrackInfo, and the
 * string from error -3 or -1 is saved in lastHtml; any other code is ignored.
 */
package com.ixlevan.usanews;

final class Radio99669StreamInfoListener implements StreamInfoTask.Listener {
	final Radio99669 radio;
	final AudioItem item;
	
	Radio99669StreamInfoListener(Radio99669 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;	
	}
	
	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			radio.lastHtml = html;
		}
	}
}
