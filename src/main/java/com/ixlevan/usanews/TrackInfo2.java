package com.ixlevan.usanews;

/**
 * The figures of a SHOUTcast v1 status line (/7.html) and the song title it names.
 * status is 0 when the stream is down.
 */
final class TrackInfo2 {
    // Shared, so callers can tell "no info" by identity.
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String description;

    TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    static TrackInfo2 empty() {
        return EMPTY;
    }

    /**
     * The song title; "" when there is none.
     */
    String getDescription() {
        return description;
    }
}
