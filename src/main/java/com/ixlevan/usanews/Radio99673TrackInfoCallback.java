/*
 * Completes a track-info lookup for one AudioItem on Radio99673. It removes dialog 3, drops
 * trackInfoTask and pendingTrackItem, and fills the title, artist, album, year, shoutcast,
 * description and scroll fields. Dialog 2 is shown last, after all of them are set.
 */
package com.ixlevan.usanews;

final class Radio99673TrackInfoCallback implements TrackInfoCallback {

    private final AudioItem item;
    private final Radio99673    radio;
    
    Radio99673TrackInfoCallback(Radio99673 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = this.item.title;
        // A non-null result supplies artist, album and year directly; a null one blanks them so no
        // earlier item's values remain.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
