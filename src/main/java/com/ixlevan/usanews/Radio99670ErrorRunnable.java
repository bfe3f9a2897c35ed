/*
 * Closes dialog 3 on the activity, then shows a long toast with the unable_to_get_track_info text.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99670ErrorRunnable implements Runnable {
    Radio99670ErrorRunnable(Radio99670 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * Set once by the constructor and used for both the dialog removal and the toast context.
     */
    final Radio99670 outer;
}
