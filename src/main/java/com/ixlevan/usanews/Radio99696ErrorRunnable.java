/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99696ErrorRunnable implements Runnable {
    final Radio99696 radio;
    
    Radio99696ErrorRunnable(final Radio99696 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
