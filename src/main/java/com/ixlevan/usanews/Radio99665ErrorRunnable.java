/*
 * When run, removes Radio99665's dialog 3 and then shows a long toast with the
 * unable_to_get_track_info string, using Radio99665 as the Context.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99665ErrorRunnable implements Runnable {
    final Radio99665 outer;

    Radio99665ErrorRunnable(Radio99665 radio99665) {
        this.outer = radio99665;
    }

    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
