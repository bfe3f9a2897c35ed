/*
 * Closes dialog 3 of the Radio99659 activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99659ErrorRunnable implements Runnable
{
	final Radio99659 outer;

	Radio99659ErrorRunnable(Radio99659 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
