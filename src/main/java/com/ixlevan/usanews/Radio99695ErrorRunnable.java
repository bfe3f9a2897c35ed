/*
 * Closes the activity's dialog 3 and then shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99695ErrorRunnable
	implements Runnable
{

	final Radio99695 radio;

	Radio99695ErrorRunnable(Radio99695 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
