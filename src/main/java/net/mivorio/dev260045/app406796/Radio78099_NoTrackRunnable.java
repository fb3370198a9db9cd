/*
 * Handles failed track info requests: unlike the other handlers, it leaves trackInfoTask and
 * pendingTrackItem set and changes no trackInfo fields.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class Radio78099_NoTrackRunnable implements Runnable {
    final Radio78099 this$0;

    Radio78099_NoTrackRunnable(Radio78099 radio) {
        this$0 = radio;
    }

    /**
     * Closes dialog 3 and shows a long toast saying track info is unavailable.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);

        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
