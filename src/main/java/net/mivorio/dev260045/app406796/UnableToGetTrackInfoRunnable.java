/*
 * Runnable that removes dialog 3 from a Radio78141 and shows the unable_to_get_track_info string
 * as a long toast.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Radio78141 radio;

    UnableToGetTrackInfoRunnable(Radio78141 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
