/*
 * Callback for resolving one captured AudioItem's stream: on success it hands the metadata to
 * Radio78134.showTrackInfo; on some errors it keeps the returned HTML.
 */
package net.mivorio.dev260045.app406796;

final class Radio78134$15 implements StreamResolver.LoadListener {
	final Radio78134 outer;
	final AudioItem val$item;

	Radio78134$15(Radio78134 radio, AudioItem item) {
		outer = radio;
		val$item = item;
	}

	@Override
	public final void onResolveError(String html, int message) {
		// Only codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
		if (message == -3 || message == -1) {
			outer.lastBadHtml = html;
		}
	}

	@Override
	public final void onResolved(StreamMetadata info) {
		Radio78134.showTrackInfo(outer, val$item, info);
	}
}
