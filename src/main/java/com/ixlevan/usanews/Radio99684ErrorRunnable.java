/*
 * Removes dialog 3 on Radio99684 and shows a long unable_to_get_track_info toast; trackInfoLoader,
 * pendingItem and the track fields stay as they were.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99684ErrorRunnable implements Runnable{

   final Radio99684 radio;
   
   Radio99684ErrorRunnable(Radio99684 radio) {
      this.radio = radio;
      
   }
   
   @Override
   public final void run() {
     radio.removeDialog(3);
     Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
    
}
