/*
 * Listens to a StreamInfoTask for one AudioItem. A result goes to the activity's showTrackInfo
 * with that item, and an error may record the url on the activity.
 */
package com.ixlevan.usanews;

final class Radio99665StreamInfoListener implements StreamInfoTask.Listener {
    final Radio99665 outer;
    final AudioItem item;

    Radio99665StreamInfoListener(Radio99665 radio99665, AudioItem item) {
        this.outer = radio99665;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 res) {
        outer.showTrackInfo(item, res);
    }

    @Override
    public final void onError(String url, int msg) {
        // Only codes -3 and -1 keep the stream's address; all other codes are ignored.
        if ((msg == -3) || (msg == -1)) {
            this.outer.lastBadHtml = url;
        }
    }
}
