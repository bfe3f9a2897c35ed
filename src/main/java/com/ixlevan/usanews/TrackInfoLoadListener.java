package com.ixlevan.usanews;

final class TrackInfoLoadListener implements TrackInfoTask.Listener {
    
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
    public final void onError(String body, int statusCode) {
        // Only status codes -3 and -1 keep the response body on the owner; the body of any other
        // error is dropped.
        if ((statusCode == -3)
            || (statusCode == -1)) {
            owner.lastTrackInfoHtml = body;
        }
    }

    @Override
    public final void onResult(TrackInfoResponse result) {
        owner.showTrackInfo(item, result);
    }

}
