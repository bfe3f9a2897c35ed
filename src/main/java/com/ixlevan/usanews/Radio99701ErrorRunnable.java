package com.ixlevan.usanews;

import android.widget.Toast;

/** 
 * Displays a toast that says no track info could be obtained.
 */
final class Radio99701ErrorRunnable implements Runnable {
	Radio99701ErrorRunnable(Radio99701 radio)
	{
		this.radio = radio;
	}
	
	/** Remove the dialog and display a toast that says no info could be found.
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, so it is not left open on failure.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	final Radio99701 radio;
}
