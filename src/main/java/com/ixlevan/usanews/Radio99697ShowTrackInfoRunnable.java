/*
 * Closes dialog 3, drops the pending task and item, then fills the dialog fields from the item's
 * title and description alone and shows dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99697ShowTrackInfoRunnable implements Runnable {
    final Radio99697 outer;
    final AudioItem item;

    Radio99697ShowTrackInfoRunnable(Radio99697 radio99697, AudioItem item) {
        outer = radio99697;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // The remaining text fields are set to "", since no track info reaches this runnable.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
