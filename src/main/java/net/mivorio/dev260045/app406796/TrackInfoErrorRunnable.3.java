package net.mivorio.dev260045.app406796;

import android.widget.Toast;

/**
 * Used to tell User we can't query track details
 */
final class TrackInfoErrorRunnable implements Runnable {

	private final Radio78086 owner;

	TrackInfoErrorRunnable(Radio78086 owner) {
		this.owner = owner;
	}

	/**
	 * Drops dialog 3 so it is rebuilt next time, then shows a toast instead of the info dialog.
	 */
	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
