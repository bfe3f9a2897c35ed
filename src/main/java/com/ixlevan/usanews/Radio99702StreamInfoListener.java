package com.ixlevan.usanews;

final class Radio99702StreamInfoListener implements StreamInfoTask.Listener {
	final Radio99702 outer;
	final AudioItem track;

	Radio99702StreamInfoListener(Radio99702 outer, AudioItem track) {
		this.outer = outer;
		this.track = track;
	}
	@Override
	public final void onResult(TrackInfo2 info) {
		this.outer.showTrackInfo(track, info);
	}
	@Override
	public final void onError(String url, int errCode) {
		// Only error codes -3 and -1 keep the queried URL; every other error is ignored.
		if ((errCode == -3) || (errCode == -1)) {
			outer.lastBadHtml = url;
		}
	}
}
