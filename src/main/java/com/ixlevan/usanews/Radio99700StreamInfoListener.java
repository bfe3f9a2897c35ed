/*
 * Passes a live stream's status result for one item to the activity's playTrackInfo, and on
 * failure keeps the stream url in lastTrackInfoHtml.
 */
package com.ixlevan.usanews;

final class Radio99700StreamInfoListener implements StreamInfoTask.Listener {
    final AudioItem item;
    final Radio99700 this$0;

    Radio99700StreamInfoListener(Radio99700 radio99700, AudioItem audioitem) {
        this$0 = radio99700;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        // Also reached after an error, with TrackInfo2.empty(), since StreamInfoTask calls onError
        // and then onResult.
        this$0.playTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int responseCode) {
        // Only codes -1 and -3 keep the url as lastTrackInfoHtml. Every other code is ignored.
        switch (responseCode) {
            case -1:
            case -3:
                this$0.lastTrackInfoHtml = url;
                break;
        }
    }
}
