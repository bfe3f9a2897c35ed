package com.ixlevan.usanews;

final class Radio99700$15 implements PlaylistFetcher.PlaylistListener {
    final AudioItem item;
    final Radio99700 this$0;

    Radio99700$15(Radio99700 radio99700, AudioItem audioitem) {
        this$0 = radio99700;
        item = audioitem;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        Radio99700.access$3100(this$0, item, result);
    }

    @Override
    public final void onStatus(String html, int responseCode) {
        // Only codes -1 and -3 keep the html as lastTrackInfoHtml. Every other code is ignored.
        switch (responseCode) {
            case -1:
            case -3:
                this$0.lastTrackInfoHtml = html;
                break;
        }
    }
}
