/*
 * Handles a finished lookup for one audio item. It closes dialog 3, clears the pending task and
 * item, and copies title and description from the item. It also copies artist, album and year from
 * the result, then shows dialog 2 at scroll position 0.
 */
package com.ixlevan.usanews;

final class Radio99697TrackInfoCallback implements TrackInfoCallback {
    final Radio99697 outer;
    final AudioItem item;

    Radio99697TrackInfoCallback(Radio99697 radio99697, AudioItem item) {
        outer = radio99697;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // A null result gives empty artist, album and year, so the dialog still opens with the
        // item's title.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
