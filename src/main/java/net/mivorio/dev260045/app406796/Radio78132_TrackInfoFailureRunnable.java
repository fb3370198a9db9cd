/*
 * Ends a failed track-info lookup for Radio78132 by removing dialog 3 and showing a long toast. No
 * trackInfo field is touched.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class Radio78132_TrackInfoFailureRunnable implements Runnable
{

  final Radio78132 radio;

  Radio78132_TrackInfoFailureRunnable(Radio78132 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG; dialog 3 is removed first.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
