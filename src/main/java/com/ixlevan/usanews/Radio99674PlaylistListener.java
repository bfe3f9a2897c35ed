package com.ixlevan.usanews;

/**
 * Passes stream info for one item to the owner. Only codes -3 and -1 keep the queried address.
 */
final class Radio99674PlaylistListener
	implements StreamInfoTask.Listener
{
	private final Radio99674 owner;
	private final AudioItem item;

	Radio99674PlaylistListener(Radio99674 gui, AudioItem item) {
		this.owner = gui;
		this.item  = item;
	}
		
	@Override
	public final void onResult(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String html, int code) {
		if(code == -3 || code == -1) {
			owner.lastFetchedHtml = html;
		}
	}
}
