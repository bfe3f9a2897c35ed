/*
 * Applies a finished track-info lookup for one AudioItem to Radio99670. It removes dialog 3 and
 * nulls trackInfoTask and trackInfoItem. Both branches then set title, shoutcast, description,
 * scroll position and showingTrackInfo the same way and show dialog 2. They differ only in whether
 * artist, album and year come from the lookup or are blank.
 */
package com.ixlevan.usanews;

final class Radio99670TrackInfoCallback implements TrackInfoCallback {
    Radio99670TrackInfoCallback(Radio99670 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoItem = null;
        Radio99670 radio;
        // Each branch ends in its own showDialog(2), so a change to the shared fields or their
        // order must be made in both branches.
        if (trackinfo != null) {
            // radio is assigned only in this branch and is used only by the scroll reset
            // below.
            radio = this.outer;
            this.outer.trackInfoTitle = item.title;
        this.outer.trackInfoArtist = trackinfo.artist;
        this.outer.trackInfoAlbum = trackinfo.album;
        this.outer.trackInfoYear = trackinfo.year;
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        }  else {
            this.outer.trackInfoTitle = item.title;
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = item.description;
            this.outer.trackInfoScrollY = 0;
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(2);
        }
    }

    /**
     * These final fields are declared after the methods, which Java allows; the constructor
     * assigns both before any callback can run.
     */
    final Radio99670 outer;
    final AudioItem item;
}
