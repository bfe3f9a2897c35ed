/*
 * Holds one activity and one item. When run, it closes dialog 3 on the activity, drops the
 * activity's pending task and item references, stores the item's fields and opens dialog 2.
 */
package com.ixlevan.usanews;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * cleared.
 */
final class Radio99676ShowTrackInfoRunnable implements Runnable {
    final Radio99676 this$0;
    final AudioItem item;

    Radio99676ShowTrackInfoRunnable(final Radio99676 radio,
                  final AudioItem audioItem) {
        this.this$0 = radio;
        this.item = audioItem;
    }
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Both references are cleared before any field is set, so no pending lookup remains once
        // the dialog opens.
        this.this$0.trackInfoTask = null;
        this.this$0.gettingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        // Zero makes the dialog open scrolled to the top.
        this.this$0.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true when that call runs.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
