package com.ixlevan.usanews;

/**
 * Hands stream info results for item back to radio.
 */
final class Radio99695StreamInfoListener implements StreamInfoTask.Listener
{

	final Radio99695 radio;

	final AudioItem item;

	
	Radio99695StreamInfoListener(Radio99695 radio, AudioItem item)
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
	public final void onError(String url, int result)
	{
		// Only these two failure codes keep the url. All others are ignored.
		if(result == -3 || result == -1)
		{
			radio.lastBadHtml = url;
		}
	}
}
