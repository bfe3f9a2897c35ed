package com.ixlevan.usanews;

final class Radio99694StreamInfoListener implements StreamInfoTask.Listener {

	Radio99694StreamInfoListener(Radio99694 radio99694, AudioItem audioitem) {
		super();
		owner = radio99694;
		item = audioitem;
	}

	/**
	 * Called when the track info is available
	 */
	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int streamStatus) {
		// Only statuses -3 and -1 keep the url in lastBadHtml. Other errors are ignored.
		if (streamStatus == -3 || streamStatus == -1)
			owner.lastBadHtml = url;
	}
	final Radio99694 owner;

	final AudioItem item;
}
