/*
 * Removes dialog 3 and tells the user that track info could not be obtained.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class Radio78095$18 implements Runnable {

	final Radio78095 radio;

	Radio78095$18(Radio78095 radiostation)
	{
		super();
		radio = radiostation;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
