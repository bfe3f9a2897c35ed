package com.ixlevan.usanews;

/**
 * Forwards playlist results to radio for the given item, and keeps raw responses for two status
 * codes.
 */
final class Radio99684$15 implements PlaylistCallbacks.PlaylistListener {

   final Radio99684 radio;
   final AudioItem item;
   
   Radio99684$15(Radio99684 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResult(PlaylistResult r) {
      radio.showTrackInfo(item, r);
   }

   @Override
   public final void onStatus(String response, int status) {
      // Only statuses -3 and -1 store the response. Any other status leaves the previous lastHtml
      // in place.
      if (status == -3 || status == -1) {
         radio.lastHtml = response;
      }
   }

}
