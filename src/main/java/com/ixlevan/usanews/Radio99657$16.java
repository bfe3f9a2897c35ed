package com.ixlevan.usanews;

final class Radio99657$16 implements TrackInfoCallback {
  final Radio99657 activity;
  final AudioItem item;

  Radio99657$16(Radio99657 radio, AudioItem audioItem) {
    this.activity = radio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
	  this.activity.removeDialog(3);
	  Radio99657.access$5200(this.activity);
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
    Radio99657.access$5000(this.activity);
    this.activity.showingTrackInfo = true;
    Radio99657.access$5400(this.activity);
    this.activity.showDialog(2);
  }
}
