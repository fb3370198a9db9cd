/*
 * Runnable that fills the track-info fields of a Radio78155 from an AudioItem alone, refreshes its
 * views and shows the track-info dialog.
 */
package net.mivorio.dev260045.app406796;

final class ShowTrackInfoRunnable implements Runnable {
	final Radio78155 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio78155 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideProgressDialog();
		radio.saveScrollPosition();
		radio.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked because the AudioItem supplies only a
		// title and a description.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
