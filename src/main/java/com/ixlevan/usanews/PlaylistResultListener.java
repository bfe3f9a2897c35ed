package com.ixlevan.usanews;

/**
 * Forwards playlist results for one item to the radio screen.
 */
final class PlaylistResultListener implements StreamInfoTask.Listener
{
	final Radio99677 radio;
	final AudioItem item;
	
	PlaylistResultListener (Radio99677 radio, AudioItem item) 
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult (TrackInfo2 playlistResult) 
	{    		
		radio.showTrackInfo(item, playlistResult);
	}

	@Override
	public final void onError (String url, int responseCode) 
	{   
		// Only response codes -3 and -1 keep the address as last track info; other codes are
		// dropped.
		if (responseCode == -3 
				|| responseCode == -1)
		{
			radio.lastTrackInfoHtml = url; 
		}
	}
}
