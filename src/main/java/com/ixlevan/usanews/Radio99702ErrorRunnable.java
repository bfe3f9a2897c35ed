/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99702ErrorRunnable implements Runnable {
	final Radio99702 outer;

	Radio99702ErrorRunnable(Radio99702 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
