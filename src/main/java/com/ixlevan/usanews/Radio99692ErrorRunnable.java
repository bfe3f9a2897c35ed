/*
 * Closes the activity's dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

 final class Radio99692ErrorRunnable   implements Runnable {
	final Radio99692 radio;

	Radio99692ErrorRunnable(Radio99692 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
