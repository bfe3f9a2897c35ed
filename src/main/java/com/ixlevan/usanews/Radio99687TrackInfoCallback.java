/*
 * Handles a finished track info lookup for one audio item. It closes dialog 3, drops the
 * activity's pending task and item, and takes title and description from the item. Artist, album
 * and year come from the result. It then shows dialog 2.
 */
package com.ixlevan.usanews;

final class Radio99687TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio99687 activity;
  final AudioItem item;

  Radio99687TrackInfoCallback(Radio99687 radio, AudioItem audioItem)
  {
    activity = radio;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.preparingTask = null;
    activity.trackInfoItem = null;
    activity.trackInfoTitle = item.title;
    // A null result blanks all three fields. So an item titled "News" with a null result gives
    // title "News" and empty artist, album and year.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
