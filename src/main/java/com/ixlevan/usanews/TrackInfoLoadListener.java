package com.ixlevan.usanews;

final class TrackInfoLoadListener implements StreamInfoTask.Listener {
    
    // fields
    final AudioItem item;
    final Radio99680 owner;
    
    // constructors
    TrackInfoLoadListener(Radio99680 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    // interface methods
    @Override
    public final void onError(String url, int statusCode) {
        // Only status codes -3 and -1 keep the queried address on the owner; the address of any
        // other error is dropped.
        if ((statusCode == -3)
            || (statusCode == -1)) {
            owner.lastTrackInfoHtml = url;
        }
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        owner.showTrackInfo(item, result);
    }

}
