package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99667ErrorRunnable implements Runnable {
	final Radio99667 radio;

	Radio99667ErrorRunnable(final Radio99667 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// Dialog 3 is removed first, then a long toast is shown; 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}
}
