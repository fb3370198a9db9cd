/*
 * Handles failed track info in Radio78098: it only closes dialog 3 and shows a long failure toast,
 * leaving trackInfoTask and pendingTrackInfoItem as they are.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class Radio78098_NoTrackInfoTask implements Runnable {

    final Radio78098 radio;

    Radio78098_NoTrackInfoTask(Radio78098 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast so it is not left open.
        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
