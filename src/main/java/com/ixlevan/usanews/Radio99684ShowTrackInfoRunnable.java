/*
 * Runnable that shows dialog 2 for an item with only its title and description, after clearing the
 * owner's pending loader and item and blanking artist, album, year and shoutcast.
 */
package com.ixlevan.usanews;

final class Radio99684ShowTrackInfoRunnable implements Runnable {

   final Radio99684 radio;
   final AudioItem item;
   
   Radio99684ShowTrackInfoRunnable(Radio99684 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }
    
  @Override
  public final void run() {
     radio.removeDialog(3);
     radio.trackInfoLoader = null;
     radio.pendingItem = null;
     radio.trackTitle = item.title;
     radio.trackArtist = "";
     radio.trackAlbum = "";
     radio.trackYear = "";
     radio.trackShoutcast = "";
     radio.trackDescription = item.description;
     radio.trackInfoScrollY = 0;
     radio.showingTrackInfo = true;
     radio.showDialog(2);
  }

}
