/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class Radio78153$18 implements Runnable {
    final Radio78153 radio;

    Radio78153$18(Radio78153 paramRadio) {
        this.radio = paramRadio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
