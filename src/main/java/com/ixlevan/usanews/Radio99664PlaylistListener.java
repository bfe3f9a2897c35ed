package com.ixlevan.usanews;

final class Radio99664PlaylistListener implements PlaylistFetcher.PlaylistListener {

	final Radio99664 owner;
	final AudioItem item;

	Radio99664PlaylistListener(Radio99664 radio99664, AudioItem audioItem) {
		this.owner = radio99664;
		this.item = audioItem;
	}

	@Override
	public final void onResult(PlaylistResult result) {
		owner.addTrackInfo(item, result);
	}

	@Override
	public final void onResponse(String result, int responseCode) {
		// Only codes -3 and -1 store the page text, and every other code is ignored.
		if (responseCode == -3 || responseCode == -1) {
			owner.lastPageHtml = result;
		}
	}
}
