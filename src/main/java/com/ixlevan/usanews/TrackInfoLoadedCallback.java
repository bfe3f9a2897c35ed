/*
 * Callback that takes the track-info lookup result for one item, clears the owner's pending
 * request, copies title, description and any artist, album and year into the owner's fields, and
 * shows dialog 2.
 */
package com.ixlevan.usanews;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio99688 owner;
    final AudioItem item;
    
    TrackInfoLoadedCallback (Radio99688 inOwner, AudioItem inItem) {

        owner = inOwner;
        item = inItem;
    }
    
    /**
     * Dialog 3 is removed before dialog 2 is shown, and the fields are filled first so dialog 2
     * shows the new values.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        
        owner.trackInfoTitle = item.title;
        
        // A null result sets artist, album and year to empty strings, the same values
        // ClearTrackInfoTask sets.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        // The shoutcast field is blank on both paths; nothing from TrackInfo fills it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
                
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
