/*
 * Closes dialog 3 on the given radio, then shows a long toast with the unable_to_get_track_info
 * string as feedback for the failed request.
 */
package com.ixlevan.usanews;

import android.widget.Toast;

final class Radio99689ErrorTask implements Runnable 
{
	final Radio99689 radio;
	
	Radio99689ErrorTask(Radio99689 radio) 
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
