package com.ixlevan.usanews;

import android.widget.Toast;

/* Tells the user that the track info could not be retrieved */
final class Radio99693ErrorRunnable implements Runnable {
	final Radio99693 radio;
	
	Radio99693ErrorRunnable(Radio99693 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		// Only dialog 3 is removed. The track info fields and dialog 2 are left as they are.
		radio.removeDialog(3);
		
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
 }
