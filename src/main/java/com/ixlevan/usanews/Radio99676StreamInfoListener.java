package com.ixlevan.usanews;

/**
 * Listener bound to one AudioItem. Results go to showTrackInfo for that item.
 */
final class Radio99676StreamInfoListener implements StreamInfoTask.Listener {
    final Radio99676 this$0;
    final AudioItem item;

    Radio99676StreamInfoListener(final Radio99676 radio,
                  final AudioItem audioItem) {
        this.this$0 = radio;
        this.item = audioItem;
    }
    @Override
    public final void onResult(TrackInfo2 playlistResult) {
        this.this$0.showTrackInfo(this.item, playlistResult);
    } // onResult

    @Override
    public final void onError(String playlistHtmlString, int error) {
        // Only error codes -3 and -1 keep the stream url in lastBad7Html. Other errors are ignored.
        if (error == -3
                || error == -1) {
            this.this$0.lastBad7Html = playlistHtmlString;
        }
    }
}
