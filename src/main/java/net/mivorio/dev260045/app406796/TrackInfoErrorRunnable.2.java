/*
 * Removes dialog id 3 and shows a long toast saying the track info could not be fetched.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio247980 radio;

    TrackInfoErrorRunnable(Radio247980 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
