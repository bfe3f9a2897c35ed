/*
 * Removes the activity's dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99700ErrorRunnable implements Runnable {
    final Radio99700 this$0;

    Radio99700ErrorRunnable(Radio99700 radio99700) {
        this$0 = radio99700;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
