package com.ixlevan.usanews;

/**
 * Hands playlist results for item back to radio.
 */
final class Radio99695$15 implements PlaylistCallbacks.PlaylistListener
{

	final Radio99695 radio;

	final AudioItem item;

	
	Radio99695$15(Radio99695 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(PlaylistResult result)
	{
		Radio99695.access$3100(radio, item, result);
	}

	@Override
	public final void onFailure(String html, int result)
	{
		// Only these two failure codes keep the returned html. All others are ignored.
		if(result == -3 || result == -1)
		{
			radio.lastBadHtml = html;
		}
	}
}
