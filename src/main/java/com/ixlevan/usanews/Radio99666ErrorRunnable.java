/*
 * Removes Radio99666's dialog 3 and then shows a long toast reading unable_to_get_track_info, with
 * Radio99666 as its Context.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99666ErrorRunnable implements Runnable {
	final Radio99666 radio;

	Radio99666ErrorRunnable(Radio99666 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
