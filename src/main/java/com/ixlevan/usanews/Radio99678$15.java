package com.ixlevan.usanews;

/**
 * Listener for a track-info request about one item of the activity.
 */
final class Radio99678$15 implements TrackInfoRequest.Listener {

	final/* synthetic */Radio99678 radio;

	final/* synthetic */AudioItem item;

	Radio99678$15(final Radio99678 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo audioInfo) {
		radio.showTrackInfo(item, audioInfo);
	}

	@Override
	public final void onResponse(final String data, final int retCode) {

		// Keep the response page only for these result codes.
		if (retCode == -3
				|| retCode == -1) {
			// Keeps the raw response only for codes -3 and -1; any other code leaves the previous
			// value.
			radio.lastHtml = data;
		}

	}
}
