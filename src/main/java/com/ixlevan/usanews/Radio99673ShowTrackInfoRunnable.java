/*
 * Shows dialog 2 for an AudioItem with no lookup result. It removes dialog 3 and nulls
 * Radio99673's trackInfoTask and pendingTrackItem. It uses the item's title and description,
 * blanks artist, album, year and shoutcast, resets scroll and sets showingTrackInfo.
 */
package com.ixlevan.usanews;

final class Radio99673ShowTrackInfoRunnable implements Runnable {

    private final AudioItem item;
    private final Radio99673    radio;
    
    Radio99673ShowTrackInfoRunnable(Radio99673 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
