/*
 * Completes a track-info lookup for one AudioItem on Radio99668. It removes dialog 3, nulls
 * loadTask and pendingTrack, and fills the shared fields from the item and the lookup's artist,
 * album and year. It then shows dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99668TrackInfoCallback implements
        TrackInfoCallback {
    final Radio99668 outer;
    final AudioItem item;

    Radio99668TrackInfoCallback(Radio99668 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.loadTask = null;
        outer.pendingTrack = null;
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            // On a null result, the chained assignment blanks artist and album together, and year
            // is blanked separately, so none of them keeps the previous item's value.
            outer.trackInfoAlbum = (outer.trackInfoArtist = "");
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
