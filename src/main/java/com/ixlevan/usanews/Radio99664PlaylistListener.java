package com.ixlevan.usanews;

final class Radio99664PlaylistListener implements StreamInfoTask.Listener {

	final Radio99664 owner;
	final AudioItem item;

	Radio99664PlaylistListener(Radio99664 radio99664, AudioItem audioItem) {
		this.owner = radio99664;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo2 result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int responseCode) {
		// Only codes -3 and -1 store the stream's address, and every other code is ignored.
		if (responseCode == -3 || responseCode == -1) {
			owner.lastPageHtml = url;
		}
	}
}
