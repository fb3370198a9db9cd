/*
 * Runnable that shows dialog 2 for an item without lookup data. It closes dialog 3, stops the
 * lookup and web view, and keeps only the item's title and description.
 */
package net.mivorio.dev260045.app406796;

final class Radio78153$17 implements Runnable {
	final Radio78153 radio;
	final AudioItem item;

	Radio78153$17(Radio78153 paramRadio, AudioItem paramAudioItem) {
		radio = paramRadio;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.cancelTrackInfoLookup();
		radio.removeWebView();
		radio.trackInfoTitle = item.title;
		// The other fields are blanked so values from an earlier lookup are not shown.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.removeTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
