/*
 * Closes dialog 3 on the Radio99663 activity and reports, by a long toast, that track info could
 * not be fetched; the track fields are kept.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99663ErrorRunnable implements Runnable {
    final Radio99663 radio;

    Radio99663ErrorRunnable(Radio99663 radio99663) {
        this.radio = radio99663;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is closed before the toast.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
