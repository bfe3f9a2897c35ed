package com.ixlevan.usanews;

final class Radio99670$17 implements Runnable {
    Radio99670$17(Radio99670 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio99670.access$5200(this.outer);
        Radio99670.access$5400(this.outer);
            this.outer.trackInfoTitle = item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        Radio99670.access$5000(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

    final Radio99670 outer;
    final AudioItem item;
}
