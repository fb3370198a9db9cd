/*
 * Repeats the caller's tick on the main looper by posting one self-reposting runnable. The first
 * tick comes one interval after start, not at once. Because loop is the only runnable this class
 * ever posts, removeCallbacks(loop) cancels every pending tick.
 */
package net.mivorio.dev260045.app406796;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop, for example to make
 * the time view blink while playback is paused.
 */
public class BlinkController {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			// Reposting after the tick runs keeps the loop going until stop removes it.
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkController(Runnable tick) {
		this.tick = tick;
	}

	/**
	 * Starts ticking; a second start restarts the interval instead of adding a second loop.
	 */
	public void start() {
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL_MILLIS);
	}

	/**
	 * Stops ticking. The tick's last effect stays, so callers reset their view themselves.
	 */
	public void stop() {
		handler.removeCallbacks(loop);
	}
}
