package com.ixlevan.usanews;

/**
 * Listener that passes a stream's status result for an item back to the activity.
 */
final class Radio99701StreamInfoListener implements StreamInfoTask.Listener
{
    final AudioItem item;

	/**
	 * @param item
	 *        the track whose info is to be shown
	 */
	Radio99701StreamInfoListener(Radio99701 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onResult(TrackInfo2 trackInfo2) {
		// Passes the item along with the result, so the activity knows which track it belongs to.
		radio.showTrackInfoDialog(item, trackInfo2);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Remember the queried URL for error codes -3 and -1
		if (code == -3 || code == -1) {
			// The URL is kept as-is. Other codes are dropped with no change to radio.
			radio.lastBadUrl = url;
		}
	}

	final Radio99701 radio;
}
