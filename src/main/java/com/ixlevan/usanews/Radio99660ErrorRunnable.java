/*
 * Closes dialog 3 on the Radio99660 activity and shows a long toast that track info is
 * unavailable; no track info field is changed.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99660ErrorRunnable
    implements Runnable
{

    final Radio99660 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio99660ErrorRunnable(Radio99660 radio99660)
    {
        outer = radio99660;
    }
}
