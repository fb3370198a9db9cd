/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info
 * could not be fetched.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class Radio78146$18 implements Runnable {
	Radio78146$18(Radio78146  outer) {
		this.outer = outer;
	}

	final Radio78146  outer;

	public final void run() {
		this.outer.removeDialog( 3 );
		Toast.makeText( this.outer, R.string.unable_to_get_track_info, 1 ).show();
	}
}
