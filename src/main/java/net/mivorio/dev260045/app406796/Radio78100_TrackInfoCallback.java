/*
 * Fills Radio78100's track-info fields from a lookup result for one AudioItem and opens dialog 2;
 * the item gives title and description, the result gives artist, album and year.
 */
package net.mivorio.dev260045.app406796;

final class Radio78100_TrackInfoCallback implements InfoCallback {
	final Radio78100 radio;
	final AudioItem anItem;

	Radio78100_TrackInfoCallback(Radio78100 radio78100, AudioItem item) {
		radio = radio78100;
		anItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfoVariables();
		radio.trackInfoTitle = anItem.title;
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
		radio.trackInfoDescription = anItem.description;
		radio.setTrackButtonIcons();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoIfRequired();
		radio.showDialog(2);
	}
}
