/*
 * Closes dialog 3 on the radio activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99677ErrorRunnable implements Runnable
{
	final Radio99677 radio;
	
	Radio99677ErrorRunnable (Radio99677 radio) 
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 
		  		   Toast.LENGTH_LONG).show();
	}
}
