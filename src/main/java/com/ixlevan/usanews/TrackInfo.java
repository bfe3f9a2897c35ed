package com.ixlevan.usanews;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file. Each is null when the file has no such tag.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    /**
     * Reads the tags from a retriever whose data source is set. The year falls back to the date.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String y = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        year = y != null ? y : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
    }
}
