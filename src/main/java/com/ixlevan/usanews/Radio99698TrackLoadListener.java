package com.ixlevan.usanews;

final class Radio99698TrackLoadListener implements StreamInfoTask.Listener {

	final Radio99698 radio;
	final AudioItem item;

	Radio99698TrackLoadListener(final Radio99698 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int resourceId) {
		// Only error codes -3 and -1 act. For them, the queried URL is remembered as the last bad
		// one.
		if (resourceId == -3 || resourceId == -1) {
			radio.lastBadHtml = url;
		}
	}
}
