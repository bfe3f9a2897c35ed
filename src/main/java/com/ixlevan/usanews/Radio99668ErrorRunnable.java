package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99668ErrorRunnable implements
        Runnable {
    final Radio99668 outer;

    Radio99668ErrorRunnable(Radio99668 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
