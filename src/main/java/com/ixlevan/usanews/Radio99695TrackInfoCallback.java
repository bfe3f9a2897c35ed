/*
 * Takes a lookup result for one item and fills the activity's dialog fields. Title and description
 * come from the item; artist, album and year come from the result. It closes dialog 3 before
 * showing dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99695TrackInfoCallback implements TrackInfoCallback
{

	final Radio99695 radio;

	final AudioItem item;

	
	Radio99695TrackInfoCallback(Radio99695 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		// With a null result the three metadata fields are set to "" instead.
		if(info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
