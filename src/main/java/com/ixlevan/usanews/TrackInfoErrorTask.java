/*
 * Removes dialog 3 from the Radio99675 activity and shows a long toast saying track info could not
 * be fetched.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Radio99675 parent;

    TrackInfoErrorTask(Radio99675 radio) {
        super();
        parent = radio;
    }

	@Override
	public final void run() {
		parent.removeDialog(3);
		Toast.makeText(parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
