package com.ixlevan.usanews;

/**
 * Passes fetched track info for one item on to radio. On failure nothing is shown.
 */
final class PlaylistItemListener implements TrackInfoFetcher.PlaylistListener {
    final Radio99661 radio;
    final AudioItem item;

    PlaylistItemListener(Radio99661 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(FetchedTrackInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onFailure(String html, int statusCode) {

        // Keep the response text for these failure codes.

        if (statusCode == -3 || statusCode == -1) {
            // Overwrites any earlier body, so only the latest failure is kept.
            radio.lastBadHtml = html;
        }
    }
}
