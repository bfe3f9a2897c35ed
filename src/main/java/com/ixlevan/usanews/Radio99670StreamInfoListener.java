/*
 * Passes a stream lookup result for one fixed audio item to the activity's showTrackInfo, and on
 * some errors records the given address on the activity.
 */
package com.ixlevan.usanews;

final class Radio99670StreamInfoListener implements StreamInfoTask.Listener {
    Radio99670StreamInfoListener(Radio99670 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 playlistResult) {
        // The item passed is the one fixed at construction, so each listener reports only for its
        // own item.
        this.outer.showTrackInfo(this.item, playlistResult);
    }

    /**
     * Only codes -3 and -1 record errorUrl as lastBadUrl. -2 and every other code are ignored.
     */
    @Override
    public final void onError(String errorUrl, int result) {
        switch (result)
        {
        case -3: 
        case -1: 
            this.outer.lastBadUrl = errorUrl;
            break;
        // Listed on its own but falls through to default.
        case -2: 
        default:
            break;
        }
    }

    final Radio99670 outer;
    final AudioItem item;
}
