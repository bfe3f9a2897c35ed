package com.ixlevan.usanews;

final class Radio99687$15
  implements TrackInfoRequest.Listener
{
  final Radio99687 activity;
  final AudioItem item;

  Radio99687$15(Radio99687 radio, AudioItem audioItem)
  {
    activity = radio;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo)
  {
    Radio99687.access$3100(activity, item, trackInfo);
  }
  
  @Override
  public final void onMessage(String message, int code)
  {
    boolean isError = false;
    // Only codes -3 and -1 are stored as an error message. Other codes are ignored.
    if ((code == -3) || (code == -1)) {
      isError = true;
    }
    if (isError) {
      // The message is kept for later display.
      activity.trackInfoError = message;
    }
  }
}
