/*
 * Runnable that closes dialog 3, clears the owner's pending track-info request, fills the owner's
 * track-info fields from the item alone, with artist, album, year and shoutcast blank, and then
 * shows dialog 2.
 */
package com.ixlevan.usanews;

final class ClearTrackInfoTask implements Runnable {
    final Radio99688 owner;
    final AudioItem item;
    
    ClearTrackInfoTask (Radio99688 inOwner, AudioItem inItem) {

        owner = inOwner;
        item = inItem;
    }
    
    /**
     * Same display as a null result in TrackInfoLoadedCallback.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll offset goes back to zero so the new info starts at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
