/*
 * Takes a track info lookup result for one audio item, writes it with the item's title and
 * description into the owner's track fields, and swaps dialog 3 for dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99684TrackInfoCallback implements TrackInfoCallback {
   
   final Radio99684 radio;
   final AudioItem item;
   
   Radio99684TrackInfoCallback(Radio99684 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
     // A null trackInfo
     // blanks artist, album and year, so the previous track's values do not show.
     radio.removeDialog(3);
     // Clearing trackInfoLoader and pendingItem marks the lookup as finished.
     radio.trackInfoLoader = null;
     radio.pendingItem = null;
     radio.trackTitle = item.title;
     if (trackInfo != null) {
        radio.trackArtist = trackInfo.artist;
        radio.trackAlbum = trackInfo.album;
        radio.trackYear = trackInfo.year;
     } else {
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
     }
     // The Shoutcast text is blanked whether or not trackInfo is null.
     radio.trackShoutcast = "";
     radio.trackDescription = item.description;
     radio.trackInfoScrollY = 0;
     radio.showingTrackInfo = true;
     radio.showDialog(2);
  }

}
