package com.ixlevan.usanews;

/**
 * Listener that passes a playlist result for an item back to the activity.
 */
final class Radio99701$15 implements PlaylistAnalyzer.PlaylistListener
{
    final AudioItem item;

	/**
	 * @param item
	 *        the track whose info is to be shown
	 */
	Radio99701$15(Radio99701 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


	@Override
	public final void onPlaylistResult(TrackInfo2 trackInfo2) {
		// Passes the item along with the result, so the activity knows which track it belongs to.
		Radio99701.access$3100(radio, item, trackInfo2);
	}
	
	@Override
	public final void onPlaylistError(String error, int code) {
		// Remember the value for error codes -3 and -1
		if (code == -3 || code == -1) {
			// The error string is kept as-is. Other codes are dropped with no change to radio.
			radio.lastBadUrl = error;
		}
	}

	final Radio99701 radio;
}
