/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class Radio78094$18 implements Runnable
{
	final Radio78094 player;

	Radio78094$18(Radio78094 player)
	{
		this.player = player;
	}

	@Override
	public final void run()
	{
		this.player.removeDialog(3);
		// The duration argument 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
	}
}
