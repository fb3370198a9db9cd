/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; the radio is
 * passed to Toast.makeText as its Context.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio247978 radio;
    
    TrackInfoErrorRunnable(Radio247978 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
