/*
 * Closes dialog 3, drops the activity's pending task and item, and fills the track info fields
 * from the audio item alone before showing dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99687ShowTrackInfoRunnable
  implements Runnable
{
  final Radio99687 activity;
  final AudioItem item;

  Radio99687ShowTrackInfoRunnable(Radio99687 radio, AudioItem audioItem)
  {
    activity = radio;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.preparingTask = null;
    activity.trackInfoItem = null;
    activity.trackInfoTitle = item.title;
    // Artist, album, year and shoutcast become blank strings, because this path has no track info
    // to copy.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
