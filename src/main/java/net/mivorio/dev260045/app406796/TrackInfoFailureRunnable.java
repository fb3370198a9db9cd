/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info text, leaving the
 * owner's track-info fields as they were.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Radio78148 owner;
    
    TrackInfoFailureRunnable(Radio78148 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
