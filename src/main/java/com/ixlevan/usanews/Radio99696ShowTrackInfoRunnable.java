/*
 * Shows the track info dialog built from the audio item alone. It removes dialog 3, clears the
 * task and pending item, and sets title and description from the item. Every other text field is
 * blank and the scroll position is reset.
 */
package com.ixlevan.usanews;

final class Radio99696ShowTrackInfoRunnable implements Runnable {
    final Radio99696 radio;
    final AudioItem item;
    
    Radio99696ShowTrackInfoRunnable(final Radio99696 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blank because this runnable gets no lookup result.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
