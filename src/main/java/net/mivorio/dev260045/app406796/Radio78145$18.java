/*
 * Runnable that removes dialog 3 from a Radio78145 and shows a toast with the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app406796;

import android.widget.Toast;

final class Radio78145$18 implements Runnable
{
   final Radio78145 this$0;
   
   Radio78145$18(final Radio78145 this$0)
   {
       super();
       this.this$0 = this$0;
   }
   
   @Override
   public final void run(){
       this$0.removeDialog(3);
       // The duration argument 1 is the value of Toast.LENGTH_LONG.
       Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
       return;
   }
}
