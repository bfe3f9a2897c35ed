/*
 * Takes a track info lookup result for one audio item and moves the activity from dialog 3 to
 * dialog 2. Title and description always come from the item. Artist, album and year come from the
 * result only when it is non-null.
 */
package com.ixlevan.usanews;

final class Radio99696TrackInfoCallback implements TrackInfoCallback {
    final Radio99696 radio;
    final AudioItem item;
    
    Radio99696TrackInfoCallback(final Radio99696 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown.
        this.radio.removeDialog(3);
        // The finished lookup task and its item are released from the activity.
        this.radio.trackInfoTask = null;
        this.radio.pendingTrackItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // Example: a null result leaves artist, album and year all "", while a non-null one copies
        // its three fields as given.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The shoutcast field is emptied on both paths.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Scroll offset 0 opens the dialog at its top.
        this.radio.trackInfoScrollY = 0;
        // The fields are set first because the dialog shown next is built from them.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
