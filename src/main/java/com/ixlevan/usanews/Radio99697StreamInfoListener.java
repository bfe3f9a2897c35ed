package com.ixlevan.usanews;

final class Radio99697StreamInfoListener implements StreamInfoTask.Listener {
    final Radio99697 outer;
    final AudioItem item;

    Radio99697StreamInfoListener(Radio99697 radio99697, AudioItem item) {
        outer = radio99697;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the queried URL; other failure codes are ignored.
        if (code == -3 || code == -1)
            outer.lastBadHtml = url;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        outer.showTrackInfo(item, info);
    }
}
