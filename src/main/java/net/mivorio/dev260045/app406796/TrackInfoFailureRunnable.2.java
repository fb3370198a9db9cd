/*
 * Runnable that closes a dialog on a Radio78155 and shows a long toast saying track info could not
 * be fetched.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Radio78155 radio;

	TrackInfoFailureRunnable(Radio78155 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
