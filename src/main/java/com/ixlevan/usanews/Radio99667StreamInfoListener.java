/*
 * Relays one AudioItem's stream-info outcome to Radio99667: onResult calls showTrackInfo, and
 * onError copies the reported string into lastBadHtml only for codes -3 and -1.
 */
package com.ixlevan.usanews;

final class Radio99667StreamInfoListener implements StreamInfoTask.Listener {
	final Radio99667 radio;
	final AudioItem item;

	Radio99667StreamInfoListener(final Radio99667 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void onResult(final TrackInfo2 trackInfo) {
		this.radio.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(final String lastBadHtml, final int n) {
		if (n == -3 || n == -1) {
			this.radio.lastBadHtml = lastBadHtml;
		}
	}
}
