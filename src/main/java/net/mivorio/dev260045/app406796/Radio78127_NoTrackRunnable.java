/*
 * Leaves the trackInfo fields, the task and the pending item as they were; only dialog 3 goes and
 * the toast appears.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failed track-info lookup in a long toast.
 */
final class Radio78127_NoTrackRunnable implements Runnable {
    private final Radio78127 outer;

    Radio78127_NoTrackRunnable(Radio78127 radio78127) {
        outer = radio78127;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
