/*
 * Finishes a track-info lookup for one AudioItem on Radio99659. It removes dialog 3 and nulls
 * infoTask and pendingItem. It then fills the shared track-info fields from the item's title and
 * description and the lookup's artist, album and year, and finally shows dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99659TrackInfoCallback implements TrackInfoCallback
{
	final AudioItem item;
	final Radio99659 outer;

	Radio99659TrackInfoCallback(Radio99659 outer, AudioItem getmeta)
	{
		this.outer = outer;
		this.item = getmeta;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so no value from an earlier item is left in
		// these fields.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		// Always cleared, and the dialog is shown only after every field has been set.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
