package com.ixlevan.usanews;

import android.widget.Toast;

/** Reports that track info could not be fetched. */
final class Radio99658ErrorRunnable implements Runnable {

	final Radio99658 radio;	// The activity this runnable belongs to. 

    Radio99658ErrorRunnable(Radio99658 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Only dialog 3 is removed here. The info fields and trackInfoShown are left as they were.
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
