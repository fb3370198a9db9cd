/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

//anonymous class implements Runnable

final class Radio78101$18 implements Runnable
{

    final Radio78101 this$0;

    Radio78101$18(Radio78101 radio)
    {
        this$0 = radio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
