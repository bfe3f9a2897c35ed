package com.ixlevan.usanews;

/**
 * Forwards stream info to radio for the given item, and keeps the queried URL for two status
 * codes.
 */
final class Radio99684StreamInfoListener implements StreamInfoTask.Listener {

   final Radio99684 radio;
   final AudioItem item;
   
   Radio99684StreamInfoListener(Radio99684 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResult(TrackInfo2 r) {
      radio.showTrackInfo(item, r);
   }

   @Override
   public final void onError(String url, int status) {
      // Only statuses -3 and -1 store the URL. Any other status leaves the previous lastHtml
      // in place.
      if (status == -3 || status == -1) {
         radio.lastHtml = url;
      }
   }

}
