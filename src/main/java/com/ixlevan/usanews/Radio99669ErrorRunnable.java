/*
 * Removes Radio99669's dialog 3 and then shows a long toast with the unable_to_get_track_info
 * text, with Radio99669 as the Context.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99669ErrorRunnable implements Runnable {
	final Radio99669 radio;
	
	Radio99669ErrorRunnable(Radio99669 radio) {
		this.radio = radio;	
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
