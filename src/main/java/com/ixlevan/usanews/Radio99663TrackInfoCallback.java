/*
 * Handles a TrackInfo lookup result for one AudioItem on the Radio99663 activity. It clears the
 * current task and pending item, takes title and description from the item and artist, album and
 * year from the result, then opens dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99663TrackInfoCallback implements TrackInfoCallback {
    final Radio99663 radio;
    final AudioItem audioItem;

    Radio99663TrackInfoCallback(Radio99663 radio99663, AudioItem audioItem) {
        this.radio = radio99663;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the lookup cleared before dialog 2 is shown, so both dialogs
        // never appear at once.
        this.radio.removeDialog(3);
        this.radio.currentInfoTask = null;
        this.radio.pendingTrackItem = null;
        this.radio.trackTitle = this.audioItem.title;
        // A null result blanks artist, album and year instead of keeping values from an earlier
        // track.
        if (trackInfo != null) {
            this.radio.trackArtist = trackInfo.artist;
            this.radio.trackAlbum = trackInfo.album;
            this.radio.trackYear = trackInfo.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.audioItem.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
