/*
 * Shows track info for one AudioItem with no lookup result: closes dialog 3, resets the fields,
 * fills title and description from the item, leaves the rest empty and opens dialog 2.
 */
package net.mivorio.dev260045.app406796;

final class Radio78100_TrackInfoRunnable implements Runnable {
	final Radio78100 radio;
	final AudioItem anItem;

	Radio78100_TrackInfoRunnable(Radio78100 radio78100, AudioItem item) {
		radio = radio78100;
		anItem = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfoVariables();
		// Unlike the callback path, the refresh runs before the fields are filled and before
		// showingTrackInfo is set.
		radio.refreshTrackInfoIfRequired();
		radio.trackInfoTitle = anItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = anItem.description;
		radio.setTrackButtonIcons();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
