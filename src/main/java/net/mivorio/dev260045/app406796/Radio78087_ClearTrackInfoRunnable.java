/*
 * Handles the failure case: unlike the other track info handlers, it leaves the radio's trackInfo
 * fields, task and item unchanged and only reports the failure.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. Toast.show needs a thread with a Looper.
 */
final class Radio78087_ClearTrackInfoRunnable implements Runnable
{
    final Radio78087 radio_;

    Radio78087_ClearTrackInfoRunnable(final Radio78087 radio)
    {
        radio_ = radio;
    }

    @Override
    public final void run()
    {
        radio_.removeDialog(3);
        Toast.makeText(radio_, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
