/*
 * Closes the activity's dialog 3 and shows a long toast saying track info could not be fetched,
 * leaving the track info fields untouched.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99657ErrorRunnable implements Runnable {
  final Radio99657 activity;

  Radio99657ErrorRunnable(Radio99657 radio) {
    this.activity = radio;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    // Dialog 3 closes first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
