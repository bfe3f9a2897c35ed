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
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
