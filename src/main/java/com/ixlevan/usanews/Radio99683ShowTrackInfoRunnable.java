/*
 * Shows dialog 2 for one audio item from its title and description alone, after removing dialog 3
 * and clearing pendingTask and pendingItem.
 */
package com.ixlevan.usanews;

final class Radio99683ShowTrackInfoRunnable implements Runnable {
  final Radio99683 radio;
  final AudioItem item;

  Radio99683ShowTrackInfoRunnable(Radio99683 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3); // remove the modal dialog
    radio.pendingTask = null;
    radio.pendingItem = null;
    radio.trackTitle = item.title;
    // Empty strings, not nulls, replace any earlier track's values.
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2); // show the track's info.
  }
}
