package com.ixlevan.usanews;

final class TrackInfoListener implements StreamInfoTask.Listener {
    final Radio99688 owner;
    final AudioItem item;
    
    TrackInfoListener (Radio99688 inOwner, AudioItem inItem) {

        owner = inOwner;
        item = inItem;
    }
    
    @Override
    public final void onResult(TrackInfo2 info) {
        owner.showTrackInfo(item, info);
    }
    
    @Override
    public final void onError(String url, int responseCode) {
        // Only codes -3 and -1 keep the stream url on the owner. All other codes are ignored.
        if (responseCode == -3 || responseCode == -1) {
            owner.lastBadHtml = url;
        }
    }
}
