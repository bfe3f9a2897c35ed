/*
 * Closes dialog 3 on the activity, then shows a long toast with the unable_to_get_track_info text,
 * using the activity as context.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99668ErrorRunnable implements
        Runnable {
    final Radio99668 outer;

    Radio99668ErrorRunnable(Radio99668 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast appears.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
