package com.ixlevan.usanews;

/**
 * Receives the tags that AssetInfoTask or RemoteInfoTask read; null when they could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
