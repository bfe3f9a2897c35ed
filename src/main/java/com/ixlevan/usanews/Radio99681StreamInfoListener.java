package com.ixlevan.usanews;

/**
 * Passes a playlist result for one audio item on to the owner's track info display.
 */
final class Radio99681StreamInfoListener implements StreamInfoTask.Listener {
	final Radio99681 owner;
	final AudioItem item;

	Radio99681StreamInfoListener(Radio99681 radio99681, AudioItem audioItem) {
		this.owner = radio99681;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo2 playlistResult) {
		this.owner.showTrackInfo(this.item, playlistResult);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these two codes keep the queried address. Other errors are ignored.
		if (code == -3 || code == -1) {
			this.owner.lastBadHtml = url;
		}
	}
}
