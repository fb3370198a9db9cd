/*
 * When track info cannot be fetched, removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
    final Radio78152 owner;

    TrackInfoFailure(Radio78152 o) {
        owner = o;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
