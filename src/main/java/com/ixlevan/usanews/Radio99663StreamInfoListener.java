package com.ixlevan.usanews;

final class Radio99663StreamInfoListener implements StreamInfoTask.Listener {
    final Radio99663 radio;
    final AudioItem audioItem;

    Radio99663StreamInfoListener(Radio99663 radio99663, AudioItem audioItem) {
        this.radio = radio99663;
        this.audioItem = audioItem;
    }

    @Override
    public final void onError(String url, int status) {
        // The stream's address is kept on the activity only for status -3 or -1. Any other status
        // leaves lastPageHtml unchanged.
        if (status == -3 || status == -1) {
            this.radio.lastPageHtml = url;
        }
    }

    @Override
    public final void onResult(TrackInfo2 streamInfo) {
        this.radio.showTrackInfo(this.audioItem, streamInfo);
    }
}
