/*
 * Reports a failed track info lookup on Radio99679 with a long toast; the track info fields and
 * the pending request fields are not touched.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99679ErrorRunnable implements Runnable {
    final Radio99679 radio;
    Radio99679ErrorRunnable(Radio99679 r) {
        radio = r;
    }
    @Override
    public final void run() {
        // Dialog 3 is dismissed before the failure toast appears.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
