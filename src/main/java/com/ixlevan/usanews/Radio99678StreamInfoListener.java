package com.ixlevan.usanews;

/**
 * Listener for a track-info request about one item of the activity.
 */
final class Radio99678StreamInfoListener implements StreamInfoTask.Listener {

	final/* synthetic */Radio99678 radio;

	final/* synthetic */AudioItem item;

	Radio99678StreamInfoListener(final Radio99678 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo2 audioInfo) {
		radio.showTrackInfo(item, audioInfo);
	}

	@Override
	public final void onError(final String url, final int retCode) {

		// Keep the queried address only for these result codes.
		if (retCode == -3
				|| retCode == -1) {
			// Keeps the address only for codes -3 and -1; any other code leaves the previous
			// value.
			radio.lastHtml = url;
		}

	}
}
