/*
 * Removes dialog 3 on Radio99685 and shows a long unable_to_get_track_info toast, leaving
 * trackInfoTask and every track field unchanged.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99685ErrorRunnable implements Runnable {
	final Radio99685 outer;

	Radio99685ErrorRunnable(Radio99685 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
