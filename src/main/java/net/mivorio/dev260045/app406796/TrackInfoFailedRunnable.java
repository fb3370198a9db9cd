package net.mivorio.dev260045.app406796;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that no track info could be fetched.
 */
final class TrackInfoFailedRunnable implements Runnable {
    final Radio78090 owner;

    TrackInfoFailedRunnable(Radio78090 p_outer) {
        this.owner = p_outer;
    }

    // implements Runnable
    //
    @Override
    public final void run() {
        // removeDialog also drops the dialog's saved state, so it is created afresh the next time
        // it is shown.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
