/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class Radio247979$18 implements Runnable {
	final Radio247979 owner;

	Radio247979$18(Radio247979 paramRadio247979) {
		owner = paramRadio247979;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

}
