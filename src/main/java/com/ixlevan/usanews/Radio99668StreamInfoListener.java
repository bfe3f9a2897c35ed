/*
 * Forwards one AudioItem's stream-info outcome to Radio99668: a TrackInfo2 result goes to
 * showTrackInfo, and the message of error -3 or -1 is kept in lastTrackHtml, while other codes
 * change nothing.
 */
package com.ixlevan.usanews;

final class Radio99668StreamInfoListener implements
        StreamInfoTask.Listener {
    final Radio99668 outer;
    final AudioItem item;

    Radio99668StreamInfoListener(Radio99668 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == -3 || code == -1) {
            outer.lastTrackHtml = message;
        }
    }
}
