/*
 * Hands one AudioItem's stream-info outcome to Radio99672: onResult passes it to showTrackInfo,
 * and onError stores the string in lastTrackInfoUrl only for codes -3 and -1.
 */
package com.ixlevan.usanews;

final class Radio99672StreamInfoListener implements StreamInfoTask.Listener {
  final Radio99672 outer;
  final AudioItem item;

  Radio99672StreamInfoListener(Radio99672 radio99672,
                AudioItem audioitem) {
    outer = radio99672;
    item = audioitem;
  }

  @Override
  public final void onResult(TrackInfo2 playlistresult) {
    outer.showTrackInfo(item, playlistresult);
  }

  @Override
  public final void onError(String s, int i) {
    if (i == -3 || i == -1)
      outer.lastTrackInfoUrl = s;
  }
}
