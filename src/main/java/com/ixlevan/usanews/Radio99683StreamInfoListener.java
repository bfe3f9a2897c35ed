/*
 * Listener for one stream info query: a result is passed with its item to the owner's
 * showTrackInfo, and error codes -3 and -1 record the queried URL.
 */
package com.ixlevan.usanews;

final class Radio99683StreamInfoListener implements StreamInfoTask.Listener {
  final Radio99683 radio;
  final AudioItem item;

  Radio99683StreamInfoListener(Radio99683 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo2 result) {
    radio.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String urlString, int errorCode) {
    // remember the URL for these two error codes
    if (errorCode == -3 ||
            errorCode == -1) {
      radio.lastLoadedUrl = urlString;
    }
  }
}
