package com.ixlevan.usanews;

final class TrackInfoResultCallback implements TrackInfoCallback {

    // fields
    final AudioItem item;
    final Radio99680 owner;

    // constructors
    TrackInfoResultCallback(Radio99680 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * A null result leaves artist, album and year blank, while title and description always come
     * from the item. Field states are updated before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo result) {
        owner.removeDialog(3);
        owner.clearLastTrackInfoHtml();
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
        owner.updateTrackInfoFieldStates();
        owner.showingTrackInfo = true;
        owner.dismissTrackInfoDialog();
        owner.showDialog(2);
    }

}
