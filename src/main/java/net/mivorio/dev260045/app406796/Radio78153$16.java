/*
 * Callback for a track-info lookup on one item. It closes dialog 3 and stops the lookup, then
 * fills the radio's track-info fields from the result and the item, and shows dialog 2.
 */
package net.mivorio.dev260045.app406796;

final class Radio78153$16 implements InfoCallback {
	final Radio78153 radio;
	final AudioItem item;

	Radio78153$16(Radio78153 paramRadio, AudioItem paramAudioItem) {
		this.radio = paramRadio;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.cancelTrackInfoLookup();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.removeTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.removeWebView();
		radio.showDialog(2);
	}
}
