/*
 * Takes the track info looked up for one audio item, copies it into the owning radio activity's
 * track-info fields, then removes dialog 3 and shows dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99676TrackInfoCallback implements TrackInfoCallback {
    final Radio99676 this$0;
    final AudioItem item;

    Radio99676TrackInfoCallback(final Radio99676 radio,
                  final AudioItem audioItem) {
        this.this$0 = radio;
        this.item = audioItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        // Both fields are cleared before the fields are filled, so the activity no longer holds a
        // lookup in progress.
        this.this$0.trackInfoTask = null;
        this.this$0.gettingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings
        // rather than null.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
