/*
 * Passes one AudioItem's stream-info outcome to Radio99659: a result goes to showTrackInfo, while
 * errors -3 and -1 store the URL in lastFetchedUrl and other codes do nothing.
 */
package com.ixlevan.usanews;

final class Radio99659StreamInfoListener implements StreamInfoTask.Listener
{
	final AudioItem item;
	final Radio99659 outer;

	Radio99659StreamInfoListener(Radio99659 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int error) {
		if ((error == -3) || (error == -1)) {
			outer.lastFetchedUrl = url;
		}
	}
}
