/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class Radio78103$18 implements Runnable {
    final Radio78103 radio;

    Radio78103$18(Radio78103 front) {
        radio = front;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
