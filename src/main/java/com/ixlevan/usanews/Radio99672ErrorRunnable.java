/*
 * Closes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info text,
 * using the activity as context.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99672ErrorRunnable
  implements Runnable {
  final Radio99672 outer;

  Radio99672ErrorRunnable(Radio99672 radio99672) {
    // The only state; it is never reassigned.
    outer = radio99672;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
