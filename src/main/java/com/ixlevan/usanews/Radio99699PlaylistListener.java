/*
 * Receives a stream-info lookup result for one audio item on behalf of Radio99699: a result opens
 * the owner's track info dialog, and some errors record the queried URL in lastBadHtml.
 */
package com.ixlevan.usanews;

final class Radio99699PlaylistListener implements StreamInfoTask.Listener {

	final Radio99699 owner;
	final AudioItem item;

	Radio99699PlaylistListener(final Radio99699 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo2 trackInfo) {
		owner.showTrackInfoDialog(item, trackInfo);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		// keep the queried URL only for error codes -3 and -1
		if ((errorCode == -3) || (errorCode == -1)) {
			owner.lastBadHtml = url;
		}
	}
}
