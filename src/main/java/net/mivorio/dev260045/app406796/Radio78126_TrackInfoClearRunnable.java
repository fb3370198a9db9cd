/*
 * Ends a failed track-info lookup by removing dialog 3 and showing a long toast. The station's
 * trackInfo fields, task and pending item are left as they were.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class Radio78126_TrackInfoClearRunnable
implements Runnable {
    final Radio78126 radio;

    Radio78126_TrackInfoClearRunnable(Radio78126 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dismisses dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
