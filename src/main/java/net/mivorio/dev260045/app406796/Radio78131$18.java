/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast of
 * duration 1, the value of Toast.LENGTH_LONG.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class Radio78131$18 implements Runnable
{

	final Radio78131 this$0;

	Radio78131$18(Radio78131 radio)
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
