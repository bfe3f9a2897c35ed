/*
 * Removes Radio99673's dialog 3 and shows a long toast with the unable_to_get_track_info message,
 * using Radio99673 as the Context.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99673ErrorRunnable implements Runnable {

    private final Radio99673    radio;
    
    Radio99673ErrorRunnable(Radio99673 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        CharSequence message;
        // The resource is resolved with getText first, so the toast gets a CharSequence, which
        // keeps any styling in the string.
        message = radio.getText(R.string.unable_to_get_track_info);
        Toast.makeText(radio, message, Toast.LENGTH_LONG).show();
    }
}
