/*
 * On run, closes the Radio99662 dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99662ErrorRunnable
    implements Runnable
{

    final Radio99662 radio;

    Radio99662ErrorRunnable(Radio99662 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
