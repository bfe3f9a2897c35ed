package com.ixlevan.usanews;

/**
 * Stream info listener for one AudioItem.
 */
final class Radio99673$15 implements StreamInfoTask.Listener {

    private final AudioItem item;
    private final Radio99673    radio;
    
    Radio99673$15(Radio99673 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onSuccess(TrackInfo2 info) {
        radio.handleStreamInfo(this.item, info);
    }

    @Override
    public final void onFailure(String html, int statusCode) {
        // Only status codes -3 and -1 keep the returned HTML. Other failures are dropped without
        // any effect.
        switch(statusCode) {
        case -3:
        case -1:
            radio.lastBadHtml = html;
            break;
        default:
            break;
        }
    }

}
