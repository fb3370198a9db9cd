/*
 * Passes a stream-info load for one AudioItem back to Radio78100: status codes -3 and -1 keep
 * their text in lastBadHtml, and loaded metadata is shown for the item.
 */
package net.mivorio.dev260045.app406796;

final class Radio78100_LoadListener implements StreamInfoTask2.LoadListener {
	final Radio78100 radio;
	final AudioItem anItem;

	Radio78100_LoadListener(Radio78100 radio78100, AudioItem item) {
		radio = radio78100;
		anItem = item;
	}

	@Override
	public final void onStatus(String aString, int i) {
		if (i == -3 || i == -1) {
			radio.lastBadHtml = aString;
		}
	}

	@Override
	public final void onLoaded(StreamMetadata metaData) {
		radio.showTrackInfo(anItem, metaData);
	}

}
