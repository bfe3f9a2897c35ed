package com.ixlevan.usanews;

final class ClearTrackInfoTask implements Runnable {
    final Radio99688 owner;
    final AudioItem item;
    
    ClearTrackInfoTask (Radio99688 inOwner, AudioItem inItem) {

        owner = inOwner;
        item = inItem;
    }
    
    /**
     * Same display as a null result in TrackInfoLoadedCallback, except the background is frozen
     * before the fields are set.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.removeControlBackground();
        owner.freezeControlBackground();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
