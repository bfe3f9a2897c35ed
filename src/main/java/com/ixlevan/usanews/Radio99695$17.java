package com.ixlevan.usanews;

final class Radio99695$17
	implements Runnable
{

	final Radio99695 radio;

	final AudioItem item;

	/**
	 * Fallback that fills only title and description. Unlike the callback version, access$5400
	 * runs before the fields are set.
	 */
	Radio99695$17(Radio99695 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio99695.access$5200(radio);
		Radio99695.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio99695.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
