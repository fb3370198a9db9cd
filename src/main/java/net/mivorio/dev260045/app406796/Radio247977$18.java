/*
 * Removes dialog 3 and shows the unable_to_get_track_info string resource as a long toast on the
 * radio.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class Radio247977$18
		implements Runnable
{
	final Radio247977 radio;

	Radio247977$18(Radio247977 radio)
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
