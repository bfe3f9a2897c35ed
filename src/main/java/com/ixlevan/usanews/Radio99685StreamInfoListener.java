package com.ixlevan.usanews;

final class Radio99685StreamInfoListener implements StreamInfoTask.Listener {
	final Radio99685 outer;
	final AudioItem item;
	
	Radio99685StreamInfoListener(Radio99685 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo2 track) {
		outer.showTrackInfoDialog(item, track);
	}

	/**
	 * For codes -3 and -1 the queried URL is kept as lastFetchedUrl. Other codes are ignored.
	 */
	@Override
	public final void onError(final String url, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			outer.lastFetchedUrl = url;
			break;
		default:
			break;
		}
	}
}
