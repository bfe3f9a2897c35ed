package com.ixlevan.usanews;

final class Radio99687StreamInfoListener
  implements StreamInfoTask.Listener
{
  final Radio99687 activity;
  final AudioItem item;

  Radio99687StreamInfoListener(Radio99687 radio, AudioItem audioItem)
  {
    activity = radio;
    item = audioItem;
  }
  
  @Override
  public final void onResult(TrackInfo2 trackInfo)
  {
    activity.showTrackInfo(item, trackInfo);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    boolean isError = false;
    // Only codes -3 and -1 store the stream url as bad. Other codes are ignored.
    if ((code == -3) || (code == -1)) {
      isError = true;
    }
    if (isError) {
      // The url is kept so its status page is not fetched again.
      activity.lastBadHtml = url;
    }
  }
}
