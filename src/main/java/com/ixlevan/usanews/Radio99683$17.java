package com.ixlevan.usanews;

final class Radio99683$17 implements Runnable {
  final Radio99683 radio;
  final AudioItem item;

  Radio99683$17(Radio99683 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3); // remove the modal dialog
    Radio99683.clearPendingTrackInfo(radio);
    Radio99683.updateTrackInfoAndShow(radio);
    radio.trackTitle = item.title;
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    Radio99683.refreshTrackInfoViews(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2); // show the track's info.
  }
}
