/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast; deprecation
 * warnings are suppressed for the Activity dialog calls.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99691ErrorRunnable
    implements Runnable
{
    final Radio99691 radio;

    Radio99691ErrorRunnable(Radio99691 radio)
    {
        this.radio = radio;
    }
	@Override
	@SuppressWarnings("deprecation")
	public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
