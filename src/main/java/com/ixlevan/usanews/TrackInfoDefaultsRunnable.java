/*
 * Fills radio's track-info fields from the item alone, leaving artist, album, year and shoutcast
 * blank, clears the pending lookup, then replaces dialog 3 with dialog 2.
 */
package com.ixlevan.usanews;

final class TrackInfoDefaultsRunnable implements Runnable {
    final Radio99661 radio;
    final AudioItem item;

    TrackInfoDefaultsRunnable(Radio99661 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.trackInfoTask = null;
        radio.pendingItem = null;

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // Reset so dialog 2 opens at the top.
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
