/*
 * When run, removes Radio99676's dialog 3 and then shows a long toast with the
 * unable_to_get_track_info string, using the Radio99676 instance as the Context.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99676ErrorRunnable implements Runnable {
    final Radio99676 this$0;

    Radio99676ErrorRunnable(final Radio99676 radio) {
        this.this$0 = radio;
    }
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        android.widget.Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
