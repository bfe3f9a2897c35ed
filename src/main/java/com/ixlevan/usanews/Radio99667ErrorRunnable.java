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
		// Dialog 3 is removed first, then a long toast is shown.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
