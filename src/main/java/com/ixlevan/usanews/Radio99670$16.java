package com.ixlevan.usanews;

final class Radio99670$16 implements TrackInfoCallback {
    Radio99670$16(Radio99670 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    /**
     * A null trackinfo still shows dialog 2, with artist, album and year blanked. The shoutcast
     * field is cleared in both branches.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.outer.removeDialog(3);
        Radio99670.access$5200(this.outer);
        Radio99670 radio;
        if (trackinfo != null) {
            // radio is assigned only in this branch and is used only by the access$5000 call
            // below.
            radio = this.outer;
            this.outer.trackInfoTitle = item.title;
        this.outer.trackInfoArtist = trackinfo.artist;
        this.outer.trackInfoAlbum = trackinfo.album;
        this.outer.trackInfoYear = trackinfo.year;
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        Radio99670.access$5000(radio);
        this.outer.showingTrackInfo = true;
        Radio99670.access$5400(this.outer);
        this.outer.showDialog(2);
        }  else {
            this.outer.trackInfoTitle = item.title;
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
            this.outer.trackInfoShoutcast = "";
            this.outer.trackInfoDescription = item.description;
            Radio99670.access$5000(this.outer);
            this.outer.showingTrackInfo = true;
            Radio99670.access$5400(this.outer);
            this.outer.showDialog(2);
        }
    }

    final Radio99670 outer;
    final AudioItem item;
}
