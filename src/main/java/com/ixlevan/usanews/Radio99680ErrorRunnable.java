/*
 * Run against its owner, it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99680ErrorRunnable implements Runnable {
    
    // fields
    final Radio99680 owner;

    // constructors
    Radio99680ErrorRunnable(Radio99680 owner) {
        this.owner = owner;
    }

    // Runnable methods
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

}
