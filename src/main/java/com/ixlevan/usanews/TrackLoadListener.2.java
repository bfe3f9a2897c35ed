package com.ixlevan.usanews;

final class TrackLoadListener implements TrackInfoTask.Listener {

	final Radio99698 radio;
	final AudioItem item;

	TrackLoadListener(final Radio99698 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 result) {
		radio.updateTrackInfoDisplay(item, result);
	}

	@Override
	public final void onError(String error, int resourceId) {
		// Only error codes -3 and -1 act. For them, the error string itself becomes the stream
		// URI.
		if (resourceId == -3 || resourceId == -1) {
			radio.audioStreamUri = error;
		}
	}
}
