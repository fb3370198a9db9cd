/*
 * Removes dialog 3 and shows a toast saying the track info could not be got.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class Radio78129$18 implements Runnable {

	final Radio78129 radio;

	Radio78129$18(final Radio78129 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
