/*
 * Shows dialog 2 for the item without fetched details: after removing dialog 3, it clears the
 * artist, album, year and shoutcast fields, keeps the item's title and description, and sets
 * showingTrackInfo.
 */
package net.mivorio.dev260045.app406796;

final class Radio78129$17 implements Runnable {

	final Radio78129 radio;
	final AudioItem item;

	Radio78129$17(final Radio78129 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio78129.access$5300(radio);
		Radio78129.access$5500(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio78129.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
