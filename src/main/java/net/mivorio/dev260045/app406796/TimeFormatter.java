/*
 * Splits seconds into hours, minutes and seconds by division and remainder and formats them with
 * Locale.US so the digits stay ASCII; 59 gives "0:59".
 */
package net.mivorio.dev260045.app406796;

import java.util.Locale;

/**
 * Formats a playback position in seconds as the player shows it.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * Returns "m:ss", or "h:mm:ss" from one hour on; 75 gives "1:15", 3675 gives "1:01:15".
	 */
	public static String format(int seconds) {
		final int hours = seconds / 3600;
		// The remainder keeps only the minutes within the hour: 3675 / 60 = 61, and 61 % 60 = 1.
		final int minutes = (seconds / 60) % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
