/*
 * Removes dialog 3 from the owner activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99694ErrorRunnable implements Runnable {

	Radio99694ErrorRunnable(Radio99694 radio99694) {
		super();
		owner = radio99694;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	final Radio99694 owner;
}
