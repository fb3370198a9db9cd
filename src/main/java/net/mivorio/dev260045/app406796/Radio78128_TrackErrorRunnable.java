/*
 * Shows dialog 2 for an item with no looked-up tags. Radio78128's infoTask and pendingTrackItem
 * are dropped, title and description come from the item, and every other field is blanked, as
 * Radio78128_TrackInfoCallback does with null info.
 */
package net.mivorio.dev260045.app406796;

final class Radio78128_TrackErrorRunnable implements Runnable {
	final Radio78128 radio;
	final AudioItem item;

	Radio78128_TrackErrorRunnable(final Radio78128 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.infoTask = null;
		this.radio.pendingTrackItem = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
