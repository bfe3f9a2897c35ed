/*
 * Fills the activity's track info fields from one AudioItem when there is no lookup result, and
 * opens dialog 2 in place of dialog 3. The outcome matches the null-info branch of
 * Radio99657TrackInfoCallback.
 */
package com.ixlevan.usanews;

final class Radio99657ShowTrackInfoRunnable implements Runnable {
  final Radio99657 activity;
  final AudioItem item;

  Radio99657ShowTrackInfoRunnable(Radio99657 radio, AudioItem audioItem) {
    this.activity = radio;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    // Shows dialog 2 with only the item's title and description; every other track field is blank.
    this.activity.removeDialog(3);
    // Both references are cleared before the fields are filled, as in Radio99657TrackInfoCallback.
    this.activity.loadingTask = null;
    this.activity.pendingTrack = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Resets the saved scroll offset to 0 for the new track.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
