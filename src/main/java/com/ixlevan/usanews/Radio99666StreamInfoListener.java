/*
 * Sends one AudioItem's stream-info outcome to Radio99666: a result goes to showTrackInfo, and for
 * error codes -3 and -1 the reported string is stored in lastBadHtml.
 */
package com.ixlevan.usanews;

final class Radio99666StreamInfoListener implements StreamInfoTask.Listener {
	final Radio99666 radio;
	final AudioItem item;

	Radio99666StreamInfoListener(Radio99666 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onResult(TrackInfo2 trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public void onError(String html, int errorCode) {
		if ((errorCode == -3)
				|| (errorCode == -1)) {
			radio.lastBadHtml = html;
		}
	}
}
