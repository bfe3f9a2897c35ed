package com.ixlevan.usanews;

final class Radio99694$15 implements StreamInfoTask.Listener {

	Radio99694$15(Radio99694 radio99694, AudioItem audioitem) {
		super();
		owner = radio99694;
		item = audioitem;
	}

	/**
	 * Called when the track info is available
	 */
	@Override
	public final void onInfo(TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int streamStatus) {
		// Only statuses -3 and -1 keep the page in lastBadHtml. Other errors are ignored.
		if (streamStatus == -3 || streamStatus == -1)
			owner.lastBadHtml = html;
	}
	final Radio99694 owner;

	final AudioItem item;
}
