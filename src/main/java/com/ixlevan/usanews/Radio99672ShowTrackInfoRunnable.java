/*
 * Shows dialog 2 for one item using only its title and description, after closing dialog 3 and
 * clearing the pending lookup references.
 */
package com.ixlevan.usanews;

final class Radio99672ShowTrackInfoRunnable
  implements Runnable {
  final Radio99672 outer;
  final AudioItem item;

  Radio99672ShowTrackInfoRunnable(Radio99672 radio99672,
                AudioItem audioitem) {
    outer = radio99672;
    item = audioitem;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    // The asset could not be opened: only the item's title and description are shown.
    outer.trackInfoTask = null;
    // Cleared together with the task, so the activity holds no pending item once this runs.
    outer.pendingTrackInfoItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // The new dialog starts at the top.
    outer.trackInfoScrollY = 0;
    // Set before showDialog(2), so it is already true when that call runs.
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
