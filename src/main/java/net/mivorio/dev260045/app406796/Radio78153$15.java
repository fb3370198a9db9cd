/*
 * Listener for a stream-info load on one item: on success it shows the item's track info, and on
 * certain errors it keeps the returned HTML on the radio.
 */
package net.mivorio.dev260045.app406796;

final class Radio78153$15 implements StreamInfoTask2.LoadListener {
	final Radio78153 radio;
	final AudioItem item;

	Radio78153$15(Radio78153 paramRadio, AudioItem paramAudioItem) {
		this.radio = paramRadio;
		this.item = paramAudioItem;
	}

	@Override
	public final void onError(String html, int error) {
		// Only codes -3 and -1 keep the HTML; other codes are ignored.
		if ((error == -3) || (error == -1))
			radio.lastBadHtml = html;
	}

	@Override
	public final void onLoaded(StreamMetadata meta) {
		radio.showTrackInfo(item, meta);
	}
}
