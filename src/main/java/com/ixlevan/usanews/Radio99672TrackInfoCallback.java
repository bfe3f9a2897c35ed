/*
 * Finishes a track-info lookup for one AudioItem on Radio99672. It removes dialog 3 and nulls
 * trackInfoTask and pendingTrackInfoItem. It then writes the item's title and description and the
 * lookup's artist, album and year into the shared fields, and shows dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99672TrackInfoCallback
  implements TrackInfoCallback {
  final Radio99672 outer;
  final AudioItem item;

  Radio99672TrackInfoCallback(Radio99672 radio99672,
                AudioItem audioitem) {
    outer = radio99672;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    outer.removeDialog(3);
    outer.trackInfoTask = null;
    outer.pendingTrackInfoItem = null;
    outer.trackInfoTitle = item.title;
    // When the lookup returns null, artist, album and year are set to empty strings so that no
    // stale or null value carries over.
    if (trackinfo != null) {
      outer.trackInfoArtist = trackinfo.artist;
      outer.trackInfoAlbum = trackinfo.album;
      outer.trackInfoYear = trackinfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    // Set before showDialog(2) runs.
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
