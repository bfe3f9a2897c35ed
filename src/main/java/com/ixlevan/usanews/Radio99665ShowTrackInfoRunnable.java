/*
 * Shows dialog 2 for an AudioItem using only the item's title and description. It removes dialog 3
 * and nulls Radio99665's pendingTask and pendingItem. It then sets artist, album, year and
 * shoutcast to empty strings, resets scroll to zero and marks showingTrackInfo before showing the
 * dialog.
 */
package com.ixlevan.usanews;

final class Radio99665ShowTrackInfoRunnable implements Runnable {
    final Radio99665 outer;
    final AudioItem item;

    Radio99665ShowTrackInfoRunnable(Radio99665 radio99665, AudioItem item) {
        this.outer = radio99665;
        this.item = item;
    }

    public final void run() {
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
