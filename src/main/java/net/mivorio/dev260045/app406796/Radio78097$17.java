/*
 * Shows track info dialog 2 for an item using only its title and description, with artist, album,
 * year and shoutcast fields left empty.
 */
package net.mivorio.dev260045.app406796;

final class Radio78097$17 implements Runnable {
	final Radio78097 radio;
	final AudioItem item;
	
	Radio78097$17(Radio78097 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3); //progress dialog
		Radio78097.clearTrackInfoState(radio);
		// The dialog is prepared here before the fields are filled, whereas the TrackInfo callback
		// prepares it after updating the views.
		Radio78097.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio78097.updateTrackInfoViews(radio);
		
		radio.showingTrackInfo = true;
		radio.showDialog(2); //track info dialog
	}
}
