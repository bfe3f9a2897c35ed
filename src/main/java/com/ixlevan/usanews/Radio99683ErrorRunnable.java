/*
 * Removes dialog 3 on Radio99683 and shows a long unable_to_get_track_info toast; the track and
 * pending fields stay unchanged.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99683ErrorRunnable implements Runnable {
  final Radio99683 radio;

  Radio99683ErrorRunnable(Radio99683 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3); // remove the modal dialog
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
