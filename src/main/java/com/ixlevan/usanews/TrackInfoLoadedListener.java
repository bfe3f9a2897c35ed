/*
 * Handles a finished TrackInfo lookup by copying artist, album and year from the result, plus the
 * AudioItem's title and description, into the Radio99679 track-info fields, then swaps dialog 3
 * for dialog 2.
 */
package com.ixlevan.usanews;

final class TrackInfoLoadedListener implements TrackInfoCallback {
    final Radio99679 radio;
    final AudioItem item;

    TrackInfoLoadedListener(Radio99679 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        // A null result gives empty artist, album and year strings instead.
        if (info != null) {
	        radio.trackInfoArtist = info.artist;
	        radio.trackInfoAlbum = info.album;
	        radio.trackInfoYear = info.year;
        } else {
	        radio.trackInfoArtist = "";
	        radio.trackInfoAlbum = "";
	        radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
