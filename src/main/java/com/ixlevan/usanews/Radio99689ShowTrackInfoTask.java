/*
 * Fills the activity's track info fields from the audio item alone, then replaces dialog 3 with
 * dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99689ShowTrackInfoTask implements Runnable 
{
	  final Radio99689 radio;
      final AudioItem item;
      Radio99689ShowTrackInfoTask(Radio99689 radio, AudioItem item) 
      {
    	  this.radio = radio;
    	  this.item = item;
      }
      
	  @Override
	  public final void run() 
      {
          // Shows the item's own title and description with no looked-up metadata.
          radio.removeDialog(3);
          // Both pending references are set to null, so the activity no longer holds the lookup or
          // its item.
          radio.pendingTask = null;
          radio.pendingTrack = null;
          radio.trackInfoTitle = item.title;
          // Artist, album, year and shoutcast get empty strings rather than null, so nothing from
          // an earlier display stays.
          radio.trackInfoArtist = "";
          radio.trackInfoAlbum = "";
          radio.trackInfoYear = "";
          radio.trackInfoShoutcast = "";
          radio.trackInfoDescription = item.description;
          // Scroll offset 0 opens the dialog at its top.
          radio.trackInfoScrollY = 0;
          radio.showingTrackInfo = true;
          radio.showDialog(2);
      }
}
