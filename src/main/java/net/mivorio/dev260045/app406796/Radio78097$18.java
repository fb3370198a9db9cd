/*
 * Closes progress dialog 3 and shows a long toast saying track info could not be obtained.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class Radio78097$18 implements Runnable {
	final Radio78097 radio;
	
	Radio78097$18(Radio78097 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3); //progress dialog
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
