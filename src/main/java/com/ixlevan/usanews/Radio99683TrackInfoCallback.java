/*
 * Callback that closes dialog 3, clears the owner's pending task and item, copies the item and any
 * artist, album and year into the owner's track fields, then opens dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99683TrackInfoCallback implements TrackInfoCallback {
  final Radio99683 radio;
  final AudioItem item;

  Radio99683TrackInfoCallback(Radio99683 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3); // remove the modal dialog
    radio.pendingTask = null;
    radio.pendingItem = null;
    radio.trackTitle = item.title;
    if (trackInfo != null) {
      radio.trackArtist = trackInfo.artist;
      radio.trackAlbum = trackInfo.album;
      radio.trackYear = trackInfo.year;
    } else { // no track info: clear the fields
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
    }

    // Shoutcast is always blanked here, whether or not trackInfo was given.
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2); // show the track's info.
  }
}
