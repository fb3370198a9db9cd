/*
 * Listener tied to one Radio78129 and one AudioItem: it keeps the HTML in lastBadHtml when
 * readResult is -3 or -1, and passes stream metadata on with the item.
 */
package net.mivorio.dev260045.app406796;

final class Radio78129$15 implements StreamInfoTask2.LoadListener {

	final Radio78129 radio;
	final AudioItem item;

	Radio78129$15(final Radio78129 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final String html, final int readResult) {
		if (readResult == -3 || readResult == -1) {
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onMetadata(final StreamMetadata metadata) {
		Radio78129.access$3100(radio, item, metadata);
	}
}
