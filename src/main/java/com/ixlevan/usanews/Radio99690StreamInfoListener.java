/*
 * Receives a stream info lookup for one audio item. A result goes straight to the activity's
 * showTrackInfo, while errors -3 and -1 store the url on the activity.
 */
package com.ixlevan.usanews;

final class Radio99690StreamInfoListener implements StreamInfoTask.Listener
{
	final Radio99690 outer;
	final AudioItem item;
	
	Radio99690StreamInfoListener(Radio99690 outer, AudioItem audioItem)
	{
		this.outer = outer;
		this.item = audioItem;
	}
	
	@Override
	public final void onResult(TrackInfo2 playlistResult)
	{
		outer.showTrackInfo(item, playlistResult);
	}
	
	@Override
	public final void onError(String url, int playlistStatus)
	{
		// Only statuses -3 and -1 record the URL; other errors are ignored.
		if (playlistStatus == -3 ||
				playlistStatus == -1)
		{
			// A later -3 or -1 error overwrites this url.
			outer.lastTrackUrl = url;
		}
	}
}
