/*
 * Runnable that closes the owner's dialog with id 3 and shows a long toast saying track info could
 * not be fetched.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99664ErrorRunnable implements Runnable {

	final Radio99664 owner;

	Radio99664ErrorRunnable(Radio99664 radio99664) {
		this.owner = radio99664;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
