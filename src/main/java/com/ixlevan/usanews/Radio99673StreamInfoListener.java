package com.ixlevan.usanews;

/**
 * Stream info listener for one AudioItem.
 */
final class Radio99673StreamInfoListener implements StreamInfoTask.Listener {

    private final AudioItem item;
    private final Radio99673    radio;
    
    Radio99673StreamInfoListener(Radio99673 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only status codes -3 and -1 keep the queried address. Other failures are dropped without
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
