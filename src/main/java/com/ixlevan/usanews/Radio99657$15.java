package com.ixlevan.usanews;

final class Radio99657$15 implements StreamInfoTask.Listener {
  final Radio99657 activity;
  final AudioItem item;

  Radio99657$15(Radio99657 radio, AudioItem audioItem) {
    this.activity = radio;
    this.item = audioItem;
  }

  @Override
  public final void onResult(TrackInfo2 info) {
    Radio99657.access$3100(this.activity, this.item, info);
  }

  @Override
  public final void onResponse(String html, int code) {
    // Only responses with code -3 or -1 keep their HTML on the activity; others are dropped.
    if (code == -3 || code == -1) {
    	this.activity.lastHtml = html;
    }

  }
}
