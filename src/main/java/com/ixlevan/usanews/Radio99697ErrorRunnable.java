/*
 * Closes dialog 3 on the activity, then shows the unable_to_get_track_info string as a long toast.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99697ErrorRunnable implements Runnable {
    final Radio99697 outer;

    Radio99697ErrorRunnable(Radio99697 radio99697) {
        outer = radio99697;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
