/*
 * Removes dialog 3 on Radio99699 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99699ToastTask implements Runnable {

	final Radio99699 owner;

	Radio99699ToastTask(final Radio99699 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
