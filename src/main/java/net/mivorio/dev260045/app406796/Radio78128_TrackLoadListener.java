/*
 * Links one StreamInfoTask2 run for an item to Radio78128. onHtml runs on the task's background
 * thread, and taskComplete runs on the main thread.
 */
package net.mivorio.dev260045.app406796;

/**
 * Stores the HTML in lastBadHtml only for results -3 and -1; other results leave it unchanged.
 */
final class Radio78128_TrackLoadListener implements StreamInfoTask2.LoadListener {
	final Radio78128 radio;
	final AudioItem item;

	Radio78128_TrackLoadListener(final Radio78128 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onHtml(final String html, final int result) {
		if (result == -3 || result == -1) {
			// StreamInfoTask2 passes the stream uri as this string.
			this.radio.lastBadHtml = html;
		}
	}

	@Override
	public final void taskComplete(final StreamMetadata metadata) {
		this.radio.showTrackInfo(this.item, metadata);
	}
}
