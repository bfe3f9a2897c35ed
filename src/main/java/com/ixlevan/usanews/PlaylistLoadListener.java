package com.ixlevan.usanews;

final class PlaylistLoadListener implements StreamInfoTask.Listener 
{
	final Radio99689 radio;
	final AudioItem item;
	PlaylistLoadListener(Radio99689 radio, AudioItem item) 
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo2 result) 
	{
		radio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int errorType) 
	{
		// Only these two error types keep the stream url on the radio. Every other failure is
		// ignored.
		if ((errorType == -3) ||
				(errorType == -1))
		{
			radio.lastHtml = url;
		}
	}
}
