/*
 * Fills the activity's track info fields from the audio item's title and description, then swaps
 * dialog 3 for dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99695ShowTrackInfoRunnable
	implements Runnable
{

	final Radio99695 radio;

	final AudioItem item;

	/**
	 * Fallback that fills only title and description.
	 */
	Radio99695ShowTrackInfoRunnable(Radio99695 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// The pending task and item are released from the activity.
		radio.pendingTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		// Empty strings replace artist, album, year and shoutcast, so no earlier values remain.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Scroll offset 0 opens the dialog at its top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
