/*
 * InfoCallback that fills a Radio78155's track-info fields from a lookup result plus the
 * AudioItem's title and description, then refreshes its views and shows the dialog.
 */
package net.mivorio.dev260045.app406796;

final class TrackInfoCallback implements InfoCallback {
	final Radio78155 radio;
	final AudioItem item;
		
	TrackInfoCallback(Radio78155 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.hideProgressDialog();
		radio.trackInfoTitle = item.title;
		// A null result clears artist, album and year, so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackViews();
		radio.showingTrackInfo = true;
		radio.saveScrollPosition();
		radio.showDialog(2);
	}
}
