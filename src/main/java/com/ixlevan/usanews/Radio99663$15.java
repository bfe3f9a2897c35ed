package com.ixlevan.usanews;

final class Radio99663$15 implements StreamInfoTask.Listener {
    final Radio99663 radio;
    final AudioItem audioItem;

    Radio99663$15(Radio99663 radio99663, AudioItem audioItem) {
        this.radio = radio99663;
        this.audioItem = audioItem;
    }

    @Override
    public final void onPageLoaded(String pageText, int status) {
        // The page text is kept on the activity only for status -3 or -1. Any other status leaves
        // lastPageHtml unchanged.
        if (status == -3 || status == -1) {
            this.radio.lastPageHtml = pageText;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.radio.handleStreamInfo(this.audioItem, streamInfo);
    }
}
