/*
 * Receives a track info lookup result for one audio item, writes it together with the item's title
 * and description into the owner's track info fields, and replaces dialog 3 with dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99680ResultCallback implements TrackInfoCallback {

    // fields
    final AudioItem item;
    final Radio99680 owner;

    // constructors
    Radio99680ResultCallback(Radio99680 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * A null result leaves artist, album and year blank, while title and description always come
     * from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo result) {
        owner.removeDialog(3);
        // Clearing trackInfoTask and pendingTrackItem marks the lookup as finished before any
        // field is filled in.
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Each newly shown item starts scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
