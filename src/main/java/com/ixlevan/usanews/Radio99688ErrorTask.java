/*
 * Removes dialog 3 from the owning activity and then shows the unable_to_get_track_info message as
 * a long toast.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99688ErrorTask implements Runnable {
    final Radio99688 owner;
    
    Radio99688ErrorTask (Radio99688 inOwner) {

        owner = inOwner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
