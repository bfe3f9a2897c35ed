package com.ixlevan.usanews;

/**
 * Passes StreamInfoTask results for one AudioItem to the Radio99679 screen.
 */
final class TrackLoadListener implements StreamInfoTask.Listener {
    final Radio99679 radio;
    final AudioItem item;
    TrackLoadListener(Radio99679 r, AudioItem i) {
        radio = r;
        item = i;
    }
    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }
    @Override
    public final void onError(String url, int errCode) {
        // Only these error codes keep the queried address.
        if (errCode == -3 ||
            errCode == -1) {
	        // With any other code the address is dropped.
	        radio.lastHtml = url;
        }
    }
}
