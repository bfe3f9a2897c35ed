/*
 * Receives the result of a lookup for one audio item. It removes dialog 3, clears the pending task
 * and item, and takes title and description from the item. Artist, album and year come from the
 * result. It then shows dialog 2 scrolled to the top.
 */
package com.ixlevan.usanews;

final class Radio99700TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Radio99700 this$0;

    Radio99700TrackInfoCallback(Radio99700 radio99700, AudioItem audioitem) {
        this$0 = radio99700;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = item.title;
        // When the result is null, artist, album and year are set to "". A lookup that found
        // nothing still opens the dialog with the item's title.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
