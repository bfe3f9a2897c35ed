/*
 * Closes the activity's dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99687ErrorRunnable
  implements Runnable
{
  final Radio99687 activity;

  Radio99687ErrorRunnable(Radio99687 radio)
  {
    activity = radio;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
