package com.ixlevan.usanews;

final class Radio99672$17
  implements Runnable {
  final Radio99672 outer;
  final AudioItem item;

  Radio99672$17(Radio99672 radio99672,
                AudioItem audioitem) {
    outer = radio99672;
    item = audioitem;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    // Unlike the callback path, the dialog is refreshed before the fields are filled in and before
    // showingTrackInfo is set.
    Radio99672.clearTrackInfo(outer);
    Radio99672.refreshTrackInfoDialog(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Radio99672.refreshTrackInfoViews(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
