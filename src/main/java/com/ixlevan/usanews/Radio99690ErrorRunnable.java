/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99690ErrorRunnable implements Runnable
{
	final Radio99690 outer;
	
	Radio99690ErrorRunnable(Radio99690 outer)
	{
		this.outer = outer;
	}
	
	@Override
	public final void run()
	{
		// 3: waiting-for-track-info dialog
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
