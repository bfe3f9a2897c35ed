/*
 * Shows track info built from the AudioItem alone: artist, album, year and shoutcast are left
 * empty, the lookup state is cleared, and dialog 3 is swapped for dialog 2.
 */
package com.ixlevan.usanews;

final class FallbackTrackInfoRunnable implements Runnable {
    final Radio99679 radio;
    final AudioItem item;

    FallbackTrackInfoRunnable(Radio99679 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll offset returns to 0 for each newly shown item.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
