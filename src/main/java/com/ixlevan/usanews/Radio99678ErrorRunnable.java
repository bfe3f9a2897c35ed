/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99678ErrorRunnable implements Runnable {

	final/* synthetic */Radio99678 radio;

	Radio99678ErrorRunnable(final Radio99678 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio,
				R.string.unable_to_get_track_info, 1/* Toast.LENGTH_LONG */)
				.show();
	}
}
