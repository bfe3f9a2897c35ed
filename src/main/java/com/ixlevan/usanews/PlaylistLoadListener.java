package com.ixlevan.usanews;

final class PlaylistLoadListener implements WebLookup.PlaylistListener 
{
	final Radio99689 radio;
	final AudioItem item;
	PlaylistLoadListener(Radio99689 radio, AudioItem item) 
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(PlaylistResult result) 
	{
		Radio99689.showTrackInfoFromListener(radio, item, result);
	}
	
	@Override
	public final void onFailure(String html, int errorType) 
	{
		// Only these two error types keep the returned HTML on the radio. Every other failure is
		// ignored.
		if ((errorType == -3) ||
				(errorType == -1))
		{
			radio.lastHtml = html;
		}
	}
}
