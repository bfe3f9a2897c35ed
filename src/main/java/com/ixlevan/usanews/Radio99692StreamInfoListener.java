package com.ixlevan.usanews;

final class Radio99692StreamInfoListener implements StreamInfoTask.Listener {
	final Radio99692 radio;
	final AudioItem item;

	Radio99692StreamInfoListener(Radio99692 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 keep the url; every other error code is ignored.
		if ((errorCode == -3) || (errorCode == -1)) {
			radio.lastBadHtml = url;
		}
	}
}
