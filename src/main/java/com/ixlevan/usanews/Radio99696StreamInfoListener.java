/*
 * Forwards a lookup result for the held audio item to the activity's showTrackInfo. On error codes
 * -1 or -3, it records the url in lastTrackInfoHtml.
 */
package com.ixlevan.usanews;

final class Radio99696StreamInfoListener implements StreamInfoTask.Listener {
    final Radio99696 radio;
    final AudioItem item;
    
    Radio99696StreamInfoListener(final Radio99696 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackInfo2 trackInfo2) {
        this.radio.showTrackInfo(this.item, trackInfo2);
    }
    
    @Override
    public final void onError(final String url, final int n) {
        // Codes -1 and -3 keep the url on the activity. All other codes discard it.
        switch (n) {
            case -1:
            case -3: {
                this.radio.lastTrackInfoHtml = url;
            }
            // The -1 and -3 cases fall through into this empty default, so nothing else happens
            // after the url is stored.
            default: {}
        }
    }
}
