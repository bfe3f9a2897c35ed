/*
 * Removes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99674ToastFailure
	implements Runnable
{
	private final Radio99674 owner;

	Radio99674ToastFailure(Radio99674 gui) { 
		this.owner = gui;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
