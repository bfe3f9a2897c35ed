package com.ixlevan.usanews;

final class Radio99687$16
  implements TrackInfoCallback
{
  final Radio99687 activity;
  final AudioItem item;

  Radio99687$16(Radio99687 radio, AudioItem audioItem)
  {
    activity = radio;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is dismissed before the fields are filled, and dialog 2 is shown last.
    activity.removeDialog(3);
    Radio99687.access$5200(activity);
    activity.trackTitle = item.title;
    // Without track info, artist, album and year are reset to empty strings. This keeps the
    // previous track's values from showing.
    if (trackInfo != null)
    {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackYear = trackInfo.year;
    }
    else
    {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    }
    // The comment is always cleared. The description always comes from the item.
    activity.trackComment = "";
    activity.trackDescription = item.description;
    Radio99687.access$5000(activity);
    activity.trackInfoShown = true;
    Radio99687.access$5400(activity);
    activity.showDialog(2);
  }
}
