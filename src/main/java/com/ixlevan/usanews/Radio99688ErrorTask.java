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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
