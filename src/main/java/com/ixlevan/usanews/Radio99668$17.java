package com.ixlevan.usanews;

/**
 * Fallback that shows only the item's own title and description and leaves every other field
 * blank.
 */
final class Radio99668$17 implements
        Runnable {
    final Radio99668 outer;
    final AudioItem item;

    Radio99668$17(Radio99668 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopGetTrackInfoProgressMonitor();
        Radio99668.access$5400(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoAlbum = (outer.trackInfoArtist = outer.trackInfoYear = "");
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio99668.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
