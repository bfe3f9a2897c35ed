/*
 * Shows dialog 2 for an AudioItem without metadata. It removes dialog 3 and nulls Radio99668's
 * loadTask and pendingTrack. It then takes the title and description from the item, blanks the
 * other text fields and resets scroll to the top.
 */
package com.ixlevan.usanews;

final class Radio99668ShowTrackInfoRunnable implements
        Runnable {
    final Radio99668 outer;
    final AudioItem item;

    Radio99668ShowTrackInfoRunnable(Radio99668 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.loadTask = null;
        outer.pendingTrack = null;
        outer.trackInfoTitle = item.title;
        // The chained assignment sets trackInfoYear to "", then trackInfoArtist, then
        // trackInfoAlbum, so all three get the same empty string.
        outer.trackInfoAlbum = (outer.trackInfoArtist = outer.trackInfoYear = "");
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
