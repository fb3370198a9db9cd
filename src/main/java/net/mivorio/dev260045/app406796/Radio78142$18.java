/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class Radio78142$18 implements Runnable {

    Radio78142$18(Radio78142 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio78142 activity;
}
