/*
 * Closes dialog 3 and shows a long toast saying track information could not be fetched, with the
 * radio as its context.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class Radio78089ErrorRunnable implements Runnable
{
	final Radio78089 radio;

	Radio78089ErrorRunnable(Radio78089 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
