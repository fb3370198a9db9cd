/*
 * Closes dialog 3 on the activity and shows a long toast saying that track info could not be
 * fetched.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio78143 activity;
	
	TrackInfoErrorRunnable(Radio78143 radio78143)
	{
		activity = radio78143;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
