/*
 * Closes dialog 3 on Radio78100 and shows a long toast that the track info could not be fetched.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class Radio78100_TrackInfoFailure implements Runnable {
	final Radio78100 radio;

	Radio78100_TrackInfoFailure(Radio78100 radio78100) {
		radio = radio78100;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
