/*
 * Handles a finished track info lookup for one audio item. It drops the activity's pending task
 * and item, and fills the dialog fields from the item and the result. Then it swaps the waiting
 * dialog for the info dialog.
 */
package com.ixlevan.usanews;

final class Radio99690TrackInfoCallback implements TrackInfoCallback 
{
	final Radio99690 outer;
	final AudioItem item;
	
	Radio99690TrackInfoCallback(Radio99690 outer, AudioItem audioItem)
	{
		this.outer = outer;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// 3: waiting-for-track-info dialog
		outer.removeDialog(3);
		// Both references to the finished lookup are cleared before any field is written.
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// show track info in a dialog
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
		// The shoutcast field is blank on this path whatever the result holds.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// 2: track info dialog
		outer.showDialog(2);
	}
}
