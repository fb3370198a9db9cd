/*
 * Runnable that closes dialog 3 and reports failure in a toast.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class Radio78134$18 implements Runnable {
	final Radio78134 outer;

	Radio78134$18(Radio78134 radio) {
		outer = radio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
