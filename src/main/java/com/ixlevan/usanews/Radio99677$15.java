package com.ixlevan.usanews;

/**
 * Forwards playlist results for one item to the radio screen.
 */
final class PlaylistResultListener implements PlaylistFetcher.PlaylistListener
{
	final Radio99677 radio;
	final AudioItem item;
	
	PlaylistResultListener (Radio99677 radio, AudioItem item) 
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult (PlaylistResult playlistResult) 
	{    		
		radio.showTrackInfo(item, playlistResult);
	}

	@Override
	public final void onMessage (String artistInfo, int responseCode) 
	{   
		// Only response codes -3 and -1 keep the message as last track info; other codes are
		// dropped.
		if (responseCode == -3 
				|| responseCode == -1)
		{
			radio.lastTrackInfoHtml = artistInfo; 
		}
	}
}
