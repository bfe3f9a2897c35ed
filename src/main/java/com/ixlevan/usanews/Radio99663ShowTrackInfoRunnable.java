/*
 * Shows dialog 2 for one AudioItem without lookup data. Dialog 3 is removed, the current task and
 * pending item are cleared, and only the item's title and description fill the track fields.
 */
package com.ixlevan.usanews;

final class Radio99663ShowTrackInfoRunnable implements Runnable {
    final Radio99663 radio;
    final AudioItem audioItem;

    Radio99663ShowTrackInfoRunnable(Radio99663 radio99663, AudioItem audioItem) {
        this.radio = radio99663;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.currentInfoTask = null;
        this.radio.pendingTrackItem = null;
        this.radio.trackTitle = this.audioItem.title;
        // Blanked rather than left over from an earlier track.
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.audioItem.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
