/*
 * Handles the result of a track-info request for one audio item: closes dialog 3, clears the
 * radio's pending task and track, copies the item's title and description plus the result's
 * artist, album and year into the radio's fields, then shows dialog 2.
 */
package com.ixlevan.usanews;

final class TrackInfoLoadCallback implements TrackInfoCallback 
{
	  final Radio99689 radio;
      final AudioItem item;
      TrackInfoLoadCallback(Radio99689 radio, AudioItem item) 
      {
    	  this.radio = radio;
    	  this.item = item;
      }
      
      @Override
      public final void onTrackInfo(TrackInfo info) 
      {
          radio.removeDialog(3);
          radio.pendingTask = null;
          radio.pendingTrack = null;
          radio.trackInfoTitle = item.title;
          if (info != null) 
          {
              radio.trackInfoArtist = info.artist;
              radio.trackInfoAlbum = info.album;
              radio.trackInfoYear = info.year;
          } 
          else 
          {
              // A null result still opens dialog 2, with artist, album and year blanked so no
              // values from an earlier track remain.
              radio.trackInfoArtist = "";
              radio.trackInfoAlbum = "";
              radio.trackInfoYear = "";
          }
          radio.trackInfoShoutcast = "";
          radio.trackInfoDescription = item.description;
          // The scroll is reset before showingTrackInfo is set.
          radio.trackInfoScrollY = 0;
          radio.showingTrackInfo = true;
          radio.showDialog(2);
      }
}
