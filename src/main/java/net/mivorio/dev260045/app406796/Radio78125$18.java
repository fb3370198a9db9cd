/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class Radio78125$18 implements Runnable {
    final Radio78125 radio;

    Radio78125$18(Radio78125 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
