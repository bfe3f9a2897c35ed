/*
 * Run against its owner, it closes dialog 3, clears the pending track-info task and item, fills
 * the owner's track-info fields from the item, and opens dialog 2.
 */
package com.ixlevan.usanews;

final class ShowTrackInfoRunnable implements Runnable {

    // fields
    final AudioItem item;
    final Radio99680 owner;

    // constructors
    ShowTrackInfoRunnable(Radio99680 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    // Runnable methods
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // Only title and description come from the item; the other fields are set to empty strings
        // and scrolling goes back to the top.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
