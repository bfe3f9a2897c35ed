/*
 * Fallback that sets the activity's track info state from the audio item's title and description
 * only, then shows dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99690ShowTrackInfoRunnable implements Runnable
{
	final Radio99690 outer;
	final AudioItem item;
	
	Radio99690ShowTrackInfoRunnable(Radio99690 outer, AudioItem audioItem)
	{
		this.outer = outer;
		this.item = audioItem;
	}
	
	@Override
	public final void run()
	{
		// 3: waiting-for-track-info dialog
		outer.removeDialog(3);
		// show track description if available in dialog
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		// The four other text fields are emptied, so no text from a previous display is left.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Scroll offset 0 opens the dialog at its top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// 2: track info dialog
		outer.showDialog(2);
	}
}
