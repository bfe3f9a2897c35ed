/*
 * Receives a TrackInfo lookup result for one AudioItem and closes dialog 3. It clears the
 * activity's pending task and track, copies the item's title and description plus the result's
 * artist, album and year into the activity's fields, and then opens dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99657TrackInfoCallback implements TrackInfoCallback {
  final Radio99657 activity;
  final AudioItem item;

  Radio99657TrackInfoCallback(Radio99657 radio, AudioItem audioItem) {
    this.activity = radio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
	  this.activity.removeDialog(3);
	  // Cleared before showDialog(2), so the finished lookup no longer counts as pending.
	  this.activity.loadingTask = null;
	  this.activity.pendingTrack = null;
	  this.activity.trackInfoTitle = this.item.title;
    // A null info still opens dialog 2, with empty artist, album and year.
    if(info != null) {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }

    // The Shoutcast field is always cleared on this path.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
