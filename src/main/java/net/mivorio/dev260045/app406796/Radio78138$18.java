/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class Radio78138$18
	implements Runnable
{
   final Radio78138 outer;

   Radio78138$18(Radio78138 radio)
   {
      super();
      outer = radio;
   }

   @Override
   public final void run()
   {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
