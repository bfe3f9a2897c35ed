package com.ixlevan.usanews;

final class Radio99657StreamInfoListener implements StreamInfoTask.Listener {
  final Radio99657 activity;
  final AudioItem item;

  Radio99657StreamInfoListener(Radio99657 radio, AudioItem audioItem) {
    this.activity = radio;
    this.item = audioItem;
  }

  @Override
  public final void onResult(TrackInfo2 info) {
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int code) {
    // Only responses with code -3 or -1 keep their address on the activity; others are dropped.
    if (code == -3 || code == -1) {
    	this.activity.lastHtml = url;
    }

  }
}
