/*
 * Takes a track lookup result, clears the pending lookup, and sets radio's fields from the
 * result's artist, album and year plus the item's title and description, then replaces dialog 3
 * with dialog 2.
 */
package com.ixlevan.usanews;

final class TrackInfoResultCallback implements TrackInfoCallback {
    final Radio99661 radio;
    final AudioItem item;

    TrackInfoResultCallback(Radio99661 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingItem = null;

        radio.trackInfoTitle = item.title;
        // A null result leaves those three fields blank, the same as TrackInfoDefaultsRunnable.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
