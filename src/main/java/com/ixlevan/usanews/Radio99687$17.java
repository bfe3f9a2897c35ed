package com.ixlevan.usanews;

final class Radio99687$17
  implements Runnable
{
  final Radio99687 activity;
  final AudioItem item;

  Radio99687$17(Radio99687 radio, AudioItem audioItem)
  {
    activity = radio;
    item = audioItem;
  }
  
  @Override
  public final void run()
  {
    // Fallback: only the item's title and description are shown, and all other fields are cleared.
    activity.removeDialog(3);
    Radio99687.access$5200(activity);
    Radio99687.access$5400(activity);
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackComment = "";
    activity.trackDescription = item.description;
    Radio99687.access$5000(activity);
    activity.trackInfoShown = true;
    // Shows the same dialog as when track info is found.
    activity.showDialog(2);
  }
}
