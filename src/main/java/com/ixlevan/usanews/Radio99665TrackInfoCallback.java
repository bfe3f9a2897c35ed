/*
 * Receives a TrackInfo result for one AudioItem on the Radio99665 activity and removes dialog 3.
 * It clears pendingTask and pendingItem, copies the item's title and description and the result's
 * artist, album and year into the track info fields, and opens dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99665TrackInfoCallback implements TrackInfoCallback {
    final Radio99665 outer;
    final AudioItem item;

    Radio99665TrackInfoCallback(Radio99665 radio99665, AudioItem item) {
        this.outer = radio99665;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Clears the pending lookup before filling the fields.
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // Without track info, the artist, album and year show as empty strings.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Shoutcast is blanked on every call, and the scroll offset returns to 0 before
        // showingTrackInfo is set and the dialog opens.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
