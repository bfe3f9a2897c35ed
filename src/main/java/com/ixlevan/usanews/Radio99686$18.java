package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99686$18 implements Runnable {
	
    final Radio99686 radio;
	
	Radio99686$18(final Radio99686 radio) {
		this.radio = radio;

	}
	
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
