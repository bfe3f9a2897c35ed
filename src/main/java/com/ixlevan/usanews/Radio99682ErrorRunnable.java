/*
 * Runnable that removes the owner's dialog 3 and shows a long toast reporting that track info
 * could not be obtained.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99682ErrorRunnable
        implements Runnable
{

    Radio99682ErrorRunnable(Radio99682 radio99682)
    {
        owner = radio99682;
    }

    @Override
	public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio99682 owner;
}
