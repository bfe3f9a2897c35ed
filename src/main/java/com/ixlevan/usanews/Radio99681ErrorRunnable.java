/*
 * Unlike the paths that show track info, this one leaves trackInfoTask, pendingTrackInfoItem and
 * every track field as they were.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

/**
 * Closes the dialog and shows the unable_to_get_track_info message.
 */
final class Radio99681ErrorRunnable implements Runnable {
	final Radio99681 owner;

	Radio99681ErrorRunnable(Radio99681 radio99681) {
		this.owner = radio99681;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
