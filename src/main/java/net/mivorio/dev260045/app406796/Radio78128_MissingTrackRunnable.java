/*
 * Ends a failed track-info lookup for Radio78128 by removing dialog 3 and showing a long toast. No
 * trackInfo field changes.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class Radio78128_MissingTrackRunnable implements Runnable {
	final Radio78128 radio;

	Radio78128_MissingTrackRunnable(final Radio78128 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
