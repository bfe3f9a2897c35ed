package com.ixlevan.usanews;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio99688 owner;
    final AudioItem item;
    
    TrackInfoLoadedCallback (Radio99688 inOwner, AudioItem inItem) {

        owner = inOwner;
        item = inItem;
    }
    
    /**
     * Dialog 3 is removed before dialog 2 is shown, and the fields are filled and updateTrackInfo
     * called first so dialog 2 shows the new values.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        owner.removeDialog(3);
        owner.removeControlBackground();
        
        owner.trackInfoTitle = item.title;
        
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
                
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.freezeControlBackground();
        owner.showDialog(2);
    }
}
