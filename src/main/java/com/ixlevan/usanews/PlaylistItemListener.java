package com.ixlevan.usanews;

/**
 * Passes fetched track info for one item on to radio. On failure nothing is shown.
 */
final class PlaylistItemListener implements StreamInfoTask.Listener {
    final Radio99661 radio;
    final AudioItem item;

    PlaylistItemListener(Radio99661 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int statusCode) {

        // Keep the stream's address for these failure codes.

        if (statusCode == -3 || statusCode == -1) {
            // Overwrites any earlier address, so only the latest failure is kept.
            radio.lastBadHtml = url;
        }
    }
}
