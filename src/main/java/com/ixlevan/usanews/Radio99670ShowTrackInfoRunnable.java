/*
 * Shows dialog 2 for an item using only its title and description, after closing dialog 3 and
 * blanking artist, album, year and shoutcast.
 */
package com.ixlevan.usanews;

final class Radio99670ShowTrackInfoRunnable implements Runnable {
    Radio99670ShowTrackInfoRunnable(Radio99670 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Both the task and item references are dropped before any field is set.
        this.outer.trackInfoTask = null;
        this.outer.trackInfoItem = null;
            this.outer.trackInfoTitle = item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        // Zero makes the newly opened dialog start at the top.
        this.outer.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true when that call runs.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

    final Radio99670 outer;
    final AudioItem item;
}
