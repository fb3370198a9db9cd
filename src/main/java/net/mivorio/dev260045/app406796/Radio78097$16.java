/*
 * Fills the activity's track info fields from a looked-up TrackInfo, with empty artist, album and
 * year when it is null, then closes progress dialog 3 and shows track info dialog 2.
 */
package net.mivorio.dev260045.app406796;

final class Radio78097$16 implements InfoCallback {
	final Radio78097 radio;
	final AudioItem item;

	Radio78097$16(Radio78097 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void onInfoLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3); //progress dialog
		// The old state is cleared first so nothing from a previous track survives into the fields
		// set below.
		Radio78097.clearTrackInfoState(radio);
		
		radio.trackInfoTitle = item.title;
		if(trackInfo != null) {
		    radio.trackInfoArtist = trackInfo.artist;
		    radio.trackInfoAlbum = trackInfo.album;
		    radio.trackInfoYear = trackInfo.year;
		} else {
		    radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always empty on this path, unlike the stream-metadata path handled by the stream-info
		// listener.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio78097.updateTrackInfoViews(radio);
		
		// The flag is set before the dialog is prepared and shown.
		radio.showingTrackInfo = true;
		Radio78097.prepareTrackInfoDialog(radio);
		radio.showDialog(2); //track info dialog
	}
}
