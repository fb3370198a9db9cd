package net.mivorio.dev260045.app406796;

import android.widget.Toast;

/**
 * A Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info string,
 * passing 1 as the duration.
 */
final class Radio78154$18
    implements Runnable
{
    final Radio78154 owner;

    Radio78154$18(Radio78154 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
