package net.mivorio.dev260045.app406796;

import android.widget.Toast;

/** Anonymous inner class
 * that reports that the track info could not be retrieved.
 */
final class Radio78092$18 implements Runnable {
    final Radio78092 this$0;

    Radio78092$18(Radio78092 radio78092) {
        this.this$0 = radio78092;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
